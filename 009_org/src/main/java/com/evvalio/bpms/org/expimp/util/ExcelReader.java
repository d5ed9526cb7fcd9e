/*
 * Streams rows out of Excel workbooks without building a cell model. It handles both file formats.
 * For xlsx, a SAX XMLReader feeds XSSFSheetXMLHandler, which calls DefRowHandler for each cell and
 * row. For xls, HSSF event listeners pass every BIFF record to XlsEventListener. Both paths build
 * each row as a String array indexed by column and send it to optRow, which forwards it to the
 * RowHandler if one is set and otherwise logs it as JSON. Date-formatted numbers come out as
 * epoch-millisecond strings in both paths. readSheetCount and readXlsCount report a last-row
 * number for one sheet before the rows are read.
 */
package com.evvalio.bpms.org.expimp.util;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.form.engine.helper.iae.excel.imp.in.ImportExcelEvent;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * 读取excel(xlsx/xls)
 */
public class ExcelReader {
	
	private final static Logger logger = LogAPI.getLogger(ExcelReader.class);
	/**
	 * 对行进行处理
	 */
	public interface RowHandler{
		/**
		 * Called once per finished row. sheet is zero-based, curRow is the zero-based row number,
		 * and rowList holds cell texts by column, with skipped columns before a present cell
		 * filled by empty strings.
		 */
		public void optRow(int sheet, int curRow, String[] rowList);
		public void endDocument() throws SAXException;
		public void error(SAXParseException exception) throws SAXException;
		public void fatalError(SAXParseException exception) throws SAXException;
	}
	
	/**
	 * No RowHandler is set here, so every row of the rId1 sheet only goes to the log through
	 * optRow.
	 */
	public static void main(String[] args)
    {
        try
        {
            OPCPackage pkg = OPCPackage.open(new FileInputStream("/home/demo/桌面/t.xlsx"));
            new ExcelReader().readSheet(pkg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
	
   /**
    * Receives each finished row. When it is null, optRow logs rows instead.
    */
   private RowHandler rowHandler;

    /**
     * Sheet number attached to xlsx rows. DefRowHandler reads it through the outer instance. It is
     * reset to 0 at the start of each read and raised by process(String) after each sheet, so two
     * reads on one instance at the same time would mix their numbers.
     */
    private int xlsxSheetIndex = 0;

    public ExcelReader(){
    }

    public ExcelReader(RowHandler rh){
    	setRowHandler(rh);
    }

    public void setRowHandler(RowHandler rh){
    	this.rowHandler = rh;
    }
    
    /**
     * Opens the package from a path and reads only the sheet whose relationship id is rId1.
     */
    public void readOneSheet(String path)
            throws IOException, OpenXML4JException, SAXException
    {
        OPCPackage pkg = OPCPackage.open(path);
        readSheet(pkg);
    }

    /**
     * The index is reset to 0 so rows report sheet 0 even if an earlier multi-sheet read left it
     * higher.
     */
    public void readSheet(OPCPackage pkg)
            throws IOException, OpenXML4JException, SAXException
    {
        ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
        XSSFReader xssfReader = new XSSFReader(pkg);
        StylesTable styles = xssfReader.getStylesTable();
        // rId1 is a relationship id inside the package, not a position in the workbook's sheet
        // order.
        InputStream stream = xssfReader.getSheet("rId1");
        xlsxSheetIndex = 0;
        process(strings, xssfReader, styles, stream);
    }
    
    /**
     * Reads the sheet XML as a dom4j document but only looks for the dimension element, without
     * visiting the row data. For example, ref A1:C10 splits to C10, the letters are stripped, and
     * 10 is returned. The result is one-based as written in the file, unlike the zero-based curRow
     * values sent to optRow. It returns 0 when no dimension element is found or the XML cannot be
     * parsed.
     */
    public long readSheetCount(OPCPackage pkg) 
            throws IOException, OpenXML4JException, SAXException 
    {
    	new ReadOnlySharedStringsTable(pkg);
        XSSFReader xssfReader = new XSSFReader(pkg);
        xssfReader.getStylesTable();
        InputStream stream = xssfReader.getSheet("rId1");
        SAXReader sax = new SAXReader();
        // 禁止DOCTYPE声明，防止外部实体注入
        sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document;
		try {
			document = sax.read(stream);
			Element root = document.getRootElement();
			String dime;
			// Only direct children of the root are checked, and the loop returns at the first
			// dimension element.
			for(Iterator iter=root.elementIterator();iter.hasNext();){
				Element element = (Element) iter.next();
				if(element == null){
					continue;
				}
				if(element.getName().equals("dimension")){
					dime = element.attributeValue("ref");
					String dimes[] = dime.split(":");
					// ref为"A1"或"A1:C10"形式，取最后一个单元格的行号
					return Long.parseLong(dimes[dimes.length - 1].replaceAll("[a-zA-Z]*", ""));
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
    }

    /**
     * Reads every sheet in the order getSheetsData yields them. It counts xlsxSheetIndex up from
     * 0, so the rows of the third sheet carry index 2.
     */
    public void process(String path)
            throws IOException, OpenXML4JException, SAXException
    {
        OPCPackage pkg = OPCPackage.open(path);
        ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
        XSSFReader xssfReader = new XSSFReader(pkg);
        StylesTable styles = xssfReader.getStylesTable();
        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        xlsxSheetIndex = 0;
        while (iter.hasNext())
        {
            InputStream stream = iter.next();
            process(strings, xssfReader, styles, stream);
            xlsxSheetIndex++;
        }
    }


    /**
     * Parses one sheet's XML stream. XSSFSheetXMLHandler resolves shared strings and styles,
     * formats each cell through DateFT, and calls DefRowHandler per row and cell. A new
     * DefRowHandler per sheet keeps row and column tracking from carrying over between sheets.
     */
    private void process(ReadOnlySharedStringsTable strings, XSSFReader xssfReader, StylesTable styles, InputStream sheet)
            throws SAXException, InvalidFormatException, IOException
    {
        XMLReader sheetParser = null;
		try {
			sheetParser = SAXHelper.newXMLReader();
		} catch (ParserConfigurationException e) {
			// The method does not declare AWSException, so it must be unchecked, and a parser
			// setup failure reaches callers as a runtime exception.
			throw new AWSException(e);
		}
        DefRowHandler sheetHandler = new DefRowHandler();
        DataFormatter formatter = new DateFT();
        // Passing a null comments table means cell() always receives a null comment. Passing false
        // makes formula cells report their cached result rather than the formula text.
        ContentHandler handler = new XSSFSheetXMLHandler(styles, null, strings, sheetHandler, formatter, false);
        sheetParser.setContentHandler(handler);
        sheetParser.parse(new InputSource(sheet));
        sheet.close();
    }
    
    /**
     * Receives the xls records in file order and fills rowData by column index. A row is flushed
     * when MissingRecordAwareHSSFListener sends its last-cell marker. Sheet names come from
     * BoundSheetRecords, which arrive before the worksheet BOF records, so the names are ordered
     * once at the first worksheet BOF.
     */
    private class XlsEventListener implements  HSSFListener {

        /**
         * Starts at -1 so the first worksheet BOF makes it 0, matching the zero-based index the
         * xlsx path uses.
         */
        private int sheetIndex = -1;
    	private BoundSheetRecord[] orderedBSRs;
        private List<BoundSheetRecord> boundSheetRecords = new ArrayList<BoundSheetRecord>();
        private SSTRecord sstRec;
        private List<String> rowData = new ArrayList<String>();
        private String currentSheetName = null;
        /**
         * One-based copy of sheetIndex, used only in the log line.
         */
        private Integer currentSheetIndex = 0;
        /**
         * Assigned by readXls before any record is processed. NumberRecord handling reads number
         * format strings from it, and without it that lookup would fail.
         */
        private FormatTrackingHSSFListener ft;
        private int count = 0;

		public void processRecord(Record record) {
            if (record.getSid() == BOFRecord.sid) {
                BOFRecord bof = (BOFRecord) record;
                if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
                    sheetIndex++;
                    // Built once, at the first worksheet BOF, because by then all
                    // BoundSheetRecords have been collected.
                    if (null == orderedBSRs) {
                        orderedBSRs = BoundSheetRecord
                                .orderByBofPosition(boundSheetRecords);
                    }
                    currentSheetName = orderedBSRs[sheetIndex].getSheetname();

                    currentSheetIndex = sheetIndex + 1;
                    logger.info("读取excel:"+currentSheetIndex+","+currentSheetName);
                }
            } else {
                if (record.getSid() == BoundSheetRecord.sid) {
                    boundSheetRecords.add((BoundSheetRecord) record);
                } else {
                    if (record.getSid() == BlankRecord.sid) {
                        BlankRecord rec = (BlankRecord) record;
                        // add(index, value) inserts at the column position. This relies on cells
                        // arriving in column order with gaps already filled by
                        // MissingCellDummyRecord, so each column equals the current list size.
                        rowData.add(rec.getColumn(), "");
                    } else if (record.getSid() == BoolErrRecord.sid) {
                        BoolErrRecord rec = (BoolErrRecord) record;
                        rowData.add(rec.getColumn(), Boolean.toString(rec.getBooleanValue()));
                    } else if (record.getSid() == LabelRecord.sid) {
                        LabelRecord rec = (LabelRecord) record;
                        rowData.add(rec.getColumn(), rec.getValue());
                    } else if (record.getSid() == NumberRecord.sid) {
		                NumberRecord rec = (NumberRecord) record;
		
		                int col = rec.getColumn();
		                String dataType = "NUMBER";
		                String length = "";
		                ImportExcelEvent.ExcelDataHandler excelDataHandler = null;
		                if(rowHandler instanceof ImportExcelEvent.ExcelDataHandler){
		                	excelDataHandler = (ImportExcelEvent.ExcelDataHandler) rowHandler;
		                }
		                //如果有BO字段配置，尝试获取BOItemModel配置，主要为获取数据类型
		                if(excelDataHandler != null && col < excelDataHandler.getFields().size()){
		                	BOItemModel bo = excelDataHandler.getFields().get(col);
		                	dataType = bo.getColumnType();
		                	length = bo.getLength();
		                }
                        String formatStr = ft.getFormatString(rec);
                        String value = "";
                        String forstr = "";
                        if (formatStr != null){
                        	forstr = formatStr.toLowerCase();
                        }
                        // A text format (ending in @) that contains d, m or y counts as a date.
                        // Any other format counts as a date only when it contains all three
                        // letters. Either way the Excel serial becomes epoch milliseconds in the
                        // JVM's default time zone. For example, serial 25569 (1970-01-01) gives 0
                        // under UTC.
                        if (forstr.endsWith("@") && (forstr.contains("d") || forstr.toLowerCase().contains("m") || forstr.toLowerCase().contains("y"))){
                    		BigDecimal big=new BigDecimal(rec.getValue());
                    		value = big.toString();
                    		value = Long.toString(HSSFDateUtil.getJavaDate(Double.parseDouble(value)).getTime());
                    	}else if (forstr.contains("d") && forstr.toLowerCase().contains("m") && forstr.toLowerCase().contains("y")){
                    		BigDecimal big=new BigDecimal(rec.getValue());
                    		value = big.toString();
                    		value = Long.toString(HSSFDateUtil.getJavaDate(Double.parseDouble(value)).getTime());
                    	}else{
                    		// Concatenating with an empty string goes through Double.toString, so
                    		// 5 becomes "5.0" and 1.0E10 stays in scientific form. The E check
                    		// then switches to BigInteger, dropping any fraction, so 1.0E10
                    		// becomes 10000000000.
                    		BigDecimal bignum = new BigDecimal(rec.getValue()+"");
                        	value = bignum.toString();
                        	if(value.indexOf("E")>-1){
                        		value = bignum.toBigInteger().toString();
                        	}
                        	// && binds tighter than ||. The trailing .0 is therefore stripped for
                        	// a TEXT field with General or @ format, or for format "0_ " whatever
                        	// the field type. For example, "5.0" becomes "5", while a NUMBER field
                        	// with General format keeps "5.0".
                        	if(dataType.equals("TEXT") && (forstr.equals("general") || forstr.equals("@")) || forstr.equals("0_ ")){
                        		value = value.replaceAll("\\.0$", "");
                        	}
                        }
		                rowData.add(rec.getColumn(), value);
		            } else if (record.getSid() == SSTRecord.sid) {
                        // The shared string table comes before any cell that refers to it and is
                        // kept for LabelSST lookups. Until it has been seen, such labels resolve
                        // to an empty string.
                        sstRec = (SSTRecord) record;
                    } else if (record.getSid() == LabelSSTRecord.sid) {
                        LabelSSTRecord rec = (LabelSSTRecord) record;
                        String v = sstRec == null ? "" : sstRec.getString(rec.getSSTIndex()).getString();
                        rowData.add(rec.getColumn(), v);
                    } else if (record instanceof MissingCellDummyRecord) {
                        MissingCellDummyRecord rec = (MissingCellDummyRecord) record;
                        rowData.add(rec.getColumn(), "");
                    } else if(record instanceof LastCellOfRowDummyRecord){
                    	LastCellOfRowDummyRecord r = (LastCellOfRowDummyRecord) record;
                    	handlerRow(r.getRow());
                    } else if(record instanceof FormulaRecord){
                        FormulaRecord rec = (FormulaRecord) record;
		                String dataType = "NUMBER";
		                String length = "";
		                ImportExcelEvent.ExcelDataHandler excelDataHandler = null;
		                if(rowHandler instanceof ImportExcelEvent.ExcelDataHandler){
		                	excelDataHandler = (ImportExcelEvent.ExcelDataHandler) rowHandler;
		                }
		                int col = rec.getColumn();
		                //如果有BO字段配置，尝试获取BOItemModel配置，主要为获取数据类型
		                if(excelDataHandler != null && col < excelDataHandler.getFields().size()){
		                	BOItemModel bo = excelDataHandler.getFields().get(col);
		                	dataType = bo.getColumnType();
		                	length = bo.getLength();
		                }
                        String value = "";
                    	BigDecimal bignum = new BigDecimal(rec.getValue()+"");
                    	value = bignum.toString();
                    	if(value.indexOf("E")>-1){
                    		value = bignum.toBigInteger().toString();
                    	}
                    	value = value.replaceAll("\\.0$", "");
		                rowData.add(rec.getColumn(), value);
                    } 
                }
            }
        }
        /**
         * 一行读取完毕后交给行处理接口
         * @param row
         */
	    private void handlerRow(int row){
	        // toArray hands over a new array, so clearing rowData for the next row leaves what the
	        // handler received unchanged.
	        optRow(sheetIndex, row,rowData.toArray(new String[0]));
	        rowData.clear();
		}

    }
    /**
     * Loads the whole workbook into memory, unlike readXls, and returns getLastRowNum of the first
     * sheet, which is zero-based. For example, data in Excel rows 1 to 10 gives 9, where
     * readSheetCount would give 10. An IOException is printed and 0 is returned, which cannot be
     * told apart from a one-row sheet.
     */
    public long readXlsCount(FileInputStream fin) throws IOException, HSSFUserException {
        try{
        	HSSFWorkbook workbook = new HSSFWorkbook(fin);
        	HSSFSheet sheet = workbook.getSheetAt(0);
        	int lastRow = sheet.getLastRowNum();
        	return (long)lastRow;
        }catch(IOException e1){
        	e1.printStackTrace();
        }
        return 0;
    }
    
    /**
     * 读取xls
     */
    public void readXls(FileInputStream fin) throws IOException, HSSFUserException {
        POIFSFileSystem poifs = new POIFSFileSystem(fin);
        HSSFRequest req = new HSSFRequest();
        XlsEventListener xls = new XlsEventListener();
        // Records pass outer to inner. FormatTrackingHSSFListener records format definitions, then
        // MissingRecordAwareHSSFListener adds dummy records for missing cells and row ends, then
        // XlsEventListener builds the rows.
        MissingRecordAwareHSSFListener listener = new MissingRecordAwareHSSFListener(xls);
        FormatTrackingHSSFListener ft = new FormatTrackingHSSFListener(listener);
        // Must be set before processing starts, because format lookups for number cells go through
        // this tracker.
        xls.ft = ft;
        req.addListenerForAllRecords(ft);
        HSSFEventFactory factory = new HSSFEventFactory();
        factory.abortableProcessWorkbookEvents(req, poifs);
        poifs.close();
    }
    
    /**
     * Rebuilds each xlsx row as a dense list, because XSSFSheetXMLHandler reports only the cells
     * present in the XML. Empty columns after the last present cell are not added, so a row can be
     * shorter than other rows.
     */
    private class DefRowHandler implements XSSFSheetXMLHandler.SheetContentsHandler {
    	private boolean firstCellOfRow = false;
        private int currentRow = -1;
        private int currentCol = -1;

        private List<String> rowlist = new ArrayList<>();

		/**
		 * The body is empty, so rows absent from the XML produce no optRow call.
		 */
		private void outputMissingRows(int number)
        {
        }

        @Override
        public void startRow(int rowNum)
        {
            // If there were gaps, output the missing rows
            outputMissingRows(rowNum-currentRow-1);

            // Prepare for this row
            firstCellOfRow = true;
            currentRow = rowNum;
            // Starting at -1 makes a first cell in column A give missedCols 0.
            currentCol = -1;
        }

        @Override
        public void endRow(int rowNum)
        {
        	// The sheet number comes from the outer reader's xlsxSheetIndex, not from this
        	// handler.
        	optRow(xlsxSheetIndex, rowNum,rowlist.toArray(new String[0]));
        	rowlist.clear();
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment)
        {
            if(firstCellOfRow)
            {
                firstCellOfRow = false;
            }
            // gracefully handle missing CellRef here in a similar way as XSSFCell does
            if(cellReference == null)
            {
                // A missing reference reuses the last column seen, so missedCols becomes -1 and
                // nothing is padded before the value is appended.
                cellReference = new CellAddress(currentRow, currentCol).formatAsString();
            }
            // Did we miss any cells?
            int thisCol = (new CellReference(cellReference)).getCol();
            // For example, after column B (index 1), a cell in column E (index 4) gives 2, so C
            // and D are added as empty strings.
            int missedCols = thisCol - currentCol - 1;
            for (int i=0; i<missedCols; i++)
            {
            	rowlist.add("");
            }
            currentCol = thisCol;
            rowlist.add(formattedValue);
        }

        @Override
        public void headerFooter(String text, boolean isHeader, String tagName)
        {
            // Skip, headers and footers are not needed
        }
    }

   
    /**
     * Makes date-formatted xlsx cells come out as epoch milliseconds instead of formatted date
     * text, matching the xls path. Non-date formats, and serials outside Excel's valid date range,
     * fall back to the normal formatted text.
     */
    private class DateFT extends DataFormatter {
    	@Override
    	public String formatRawCellContents(double value, int formatIndex, String formatString,
                boolean use1904Windowing) {
    		// 判断这个excelDate是否合理
    		if(DateUtil.isADateFormat(formatIndex, formatString)){
	            if(DateUtil.isValidExcelDate(value)){
	                // The 1904 date-system flag from the workbook is passed through, so serial
	                // numbers in both date systems map to the correct instant.
	                Date d = DateUtil.getJavaDate(value,use1904Windowing);
	                return Long.toString(d.getTime());
	            }
    		}
            return super.formatRawCellContents(value, formatIndex, formatString,
                    use1904Windowing);
    	}
    }
    
    /**
     * Supplies empty endDocument, error and fatalError bodies so a subclass only has to implement
     * optRow.
     */
    public abstract static class AbstRowHandler implements RowHandler{

		@Override
		public void endDocument() throws SAXException {
			
		}

		@Override
		public void error(SAXParseException exception) throws SAXException {
			
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			
		}
    	
    }
    
	/**
	 * Shared exit point for rows from both formats. Without a handler, rows are only logged as
	 * JSON, which is all main produces.
	 */
	private void optRow(int sheetIndex, int curRow, String[] rowList) {
		if (rowHandler != null){
			rowHandler.optRow(sheetIndex, curRow, rowList);
		}else{
			logger.info("opt row[" +curRow +"] : " +UtilSerialize.toJSONString(rowList));
		}
	}
}
