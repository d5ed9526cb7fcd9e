/*
 * Renders a diagram JSON string to image bytes through ChartGraphics.draw, passing 200 and 200,
 * and writes the bytes to the given file path when run as a Runnable.
 */
package com.evvalio.bpms.bpmn.modeler.util.draw;

import com.evvalio.bpms.util.UtilFile;

/**
 * 缩略图生成线程
 * @ClassName ChartGraphicsThread
 */
public class ChartGraphicsThread implements Runnable{
	
	private String json="";

	private String filePath="";

	public ChartGraphicsThread(String json ,String filePath){
		this.json = json;
		this.filePath = filePath;
	}
	@Override
	public void run() {
		try {
			ChartGraphics graphics = new ChartGraphics();
			byte[] processSmailImg = graphics.draw(json, 200, 200);
			// An empty byte array leaves the file untouched, and any failure is only printed.
			if (processSmailImg.length > 0) {
				UtilFile ufsmall = new UtilFile(filePath);
				ufsmall.write(processSmailImg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
