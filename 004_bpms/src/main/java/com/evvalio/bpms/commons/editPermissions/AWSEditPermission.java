/*
 * Arbitrates which user may edit the record identified by id, using a CheckoutModel shared through
 * CheckoutCache. The model holds the current editor, their IP, a state of "editing" or "ready",
 * two timestamps and a userMap that queues waiting users by rank. The constructor reads the model
 * once, hasEditorPermissionst decides entry rights, AWSEditPermissionst handles the page's
 * numbered requests, and both write the model back to the cache. Time is the liveness signal:
 * "time" is refreshed on most actions and judged against ACTIVE_TIME, while "activeTime" drives
 * the QUIT_TIME release timer.
 */
package com.evvalio.bpms.commons.editPermissions;

import com.evvalio.bpms.commons.cache.checkout.CheckoutCache;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AWSEditPermission {
	private UserContext me;
	private String id;
	private CheckoutModel cm;
	private Long baseTime;
	
	/**
	 * A holder whose activeTime has not moved for longer than this is released by the case 41
	 * timer.
	 */
	private final int QUIT_TIME = 7000;//ms退出时间
	/**
	 * A holder whose time is older than this counts as inactive and may be replaced.
	 */
	private final int ACTIVE_TIME = 60000;//ms活动时间
	
	public AWSEditPermission(UserContext me, String id) {
		super();
		this.me = me;
		this.id = id;
		this.cm = CheckoutCache.getValue(id);
	}
	
	public String getUser(){
		if(this.cm != null)
			return this.cm.getUser();
		return null;
	}
	
	public Timestamp getTime(){
		if(this.cm != null)
			return this.cm.getTime();
		return null;
	}
	
	public String getIp(){
		if(this.cm != null)
			return this.cm.getIp();
		return null;
	}
	
	/**
	 * Dispatches on type; any type not listed changes nothing but still rewrites the model into
	 * the cache.
	 */
	public synchronized String AWSEditPermissionst(int type){
		ResponseObject ro = ResponseObject.newOkResponse();
		
		if(cm == null){
			//没有人编辑
			ro.put("isEditOk", true);
			return ro.toString();
		}
		
		
		boolean isUpdateCache = true;
		switch(type){
		//定时刷新状态 0:刷新
		case 0:
			this.updateActiveTime(cm);
			this.updateNowTime(cm);
			if(cm.getUserMap().size() > 0){
				ro.put("isOther", true);
			}else{
				ro.put("isOther", false);
			}
			break;
		//放弃编辑 1:放弃
		case 1:
			int num = this.beforeNum(cm);
			// Joins the queue: when absent, beforeNum returns minus (highest rank + 1), so with
			// ranks {a:0, b:3} this user is stored with rank 4.
			cm.getUserMap().put(me.getUID(), num<0?0-num:num);
			// The count excludes this user's own entry.
			ro.put("people", cm.getUserMap().size()-1);
			ro.put("isEditor", true);
			break;
		//请求编辑权 2:请求
		case 2:
			num = this.beforeNum(cm);
			boolean isActive = this.isActiveByTime(cm); 
			if("editing".equals(cm.getState()) && !"".equals(cm.getUser()) && isActive){
				//当前编辑人在编辑，且活动
				ro.put("people", num);
				ro.put("isEditOk", false);
			}else{
				// num 0 means the queue was empty or this user is first in it, so the user takes
				// over.
				if(num == 0){
					//当前编辑人没在编辑，我在编辑队列最前
					cm.setUser(me.getUID());
					cm.setIp(me.getClientIP());
					cm.getUserMap().remove(me.getUID());
					cm.setState("editing");
					updateNowTime(cm);
					ro.put("isEditOk", true);
				}else if(num == 1){
					//只有我和即将被切换为编辑权的人物在编辑队列中
					if(isActive){
						//编辑人存在
						ro.put("people", num);
						ro.put("isEditOk", false);
					}else{
						//编辑人不存在
						cm.getUserMap().remove(cm.getFirstUser());
						cm.setFirstUser("");
						updateNowTime(cm);
						ro.put("isEditOk", true);
					}
				}else if(num == -2){
					//中间缓存有问题
				}else{
					//等待中
					ro.put("people", num);
					ro.put("isEditOk", false);
				}
			}
			
			break;
		//编辑保存 3:保存
		case 3:
			if(me.getUID().equals(cm.getUser())){
				updateNowTime(cm);
				updateActiveTime(cm);
			}else{
				ro.put("emsg", "对不起，您的编辑权已经被他人占用");
			}
			break;
		//离开编辑页 4:离开
		case 4:
			// With others waiting, the lock is left unowned for them; otherwise the holder deletes
			// the model and skips the rewrite.
			if(cm.getUserMap().size() > 0){
				cm.setUser("");
				cm.setIp("");
				cm.setState("ready");
			}else{
				if(cm.getUser().equals(me.getUID())){
					isUpdateCache = false;
					CheckoutCache.removeValue(id);
				}
			}
			break;
		//首次开始编辑，加入计时器
		case 41:
			updateNowTime(cm);
			if(cm.getActiveTime() != null){
				final Timer timer = new Timer(); 
				baseTime = cm.getActiveTime().getTime();
				
				// Checks every 1000 ms from now; once activeTime is older than QUIT_TIME, it
				// releases the lock as case 4 does and cancels itself.
				timer.schedule(new TimerTask() {
					   @Override 
					   public void run() { 
						   //修改的时候值变就退出
						   if(baseTime != cm.getActiveTime().getTime()){
						    	timer.cancel();
						    }
						   Date now = new Date();
						   if((now.getTime() - cm.getActiveTime().getTime())>QUIT_TIME){
							   if(cm.getUserMap().size() > 0){
									cm.setUser("");
									cm.setIp("");
									cm.setState("ready");
								}else if(cm.getUser().equals(me.getUID())){
									CheckoutCache.removeValue(id);
								}
							   timer.cancel();
						   }
					   } 
				}, 0, 1000);
			}
			
			break;
		//让出编辑权 5:让出
		case 5:
			cm.getUserMap().remove(me.getUID());
			break;
		}
		
		if(isUpdateCache){
			CheckoutCache.getCache().put(id, cm);
		}
		return ro.toString();
	}
	
	public boolean hasEditorPermissionst(){
		boolean hasE = true;
		//第一次没人编辑
		if(cm == null){
			// No model yet, so this user becomes the editor at once.
			cm = new CheckoutModel();
			cm.setId(id);
			cm.setUser(me.getUID());
			cm.setIp(me.getClientIP());
			updateNowTime(cm);
			cm.setState("editing");
		}else{
			boolean isActive = this.isActiveByTime(cm);
			if("editing".equals(cm.getState()) && !"".equals(cm.getUser()) && isActive){
				if(me.getUID().equals(cm.getUser()))
					hasE = true;
				else
					hasE = false;
			}else{
				int num = this.beforeNum(cm);
				if(num == 0){
					cm.setUser(me.getUID());
					cm.setIp(me.getClientIP());
					cm.getUserMap().remove(me.getUID());
					cm.setState("editing");
					updateNowTime(cm);
				}else{
					// Reached when the holder is not active-editing; if isActive is still true
					// (state "ready" or an empty user), this user waits.
					if(isActive){
						hasE = false;
					}else{
						// The idle first user is dropped, and only the second in line (num 1)
						// takes over.
						cm.getUserMap().remove(cm.getFirstUser());
						updateNowTime(cm);
						if(num == 1){
							cm.setUser(me.getUID());
							cm.setIp(me.getClientIP());
							cm.getUserMap().remove(me.getUID());
							cm.setState("editing");
						}else{
							hasE = false;
						}
					}
				}
			}
		}
		if(cm != null)
			CheckoutCache.getCache().put(id, cm);
		return hasE;
	}
	
	public boolean isActiveByTime(CheckoutModel cm){
		Date date = new Date();
		long elapsed = date.getTime() - cm.getTime().getTime();
		if(elapsed > ACTIVE_TIME)
			return false;
		
		return true;
	}
	
	/**
	 * Returns this user's 0-based position after sorting userMap by ascending rank, and records
	 * the lowest-ranked key as firstUser. If the user is not queued, returns minus (last rank +
	 * 1); an empty map returns 0 without touching firstUser.
	 */
	public int beforeNum(CheckoutModel cm){
		Map userMap = cm.getUserMap();
		if(userMap.size() == 0){
			return 0;
		}
		int lastNumFlag = 0;
		List<Map.Entry<String, Integer>> list_Data = new ArrayList<Map.Entry<String, Integer>>(userMap.entrySet());
		//升序排序
		Collections.sort(list_Data, new Comparator<Map.Entry<String, Integer>>() {
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2){
				return o1.getValue() - o2.getValue();
		}
		});
		int i=0;
		for (Map.Entry<String, Integer> e : list_Data) {
			if(i == 0)
				cm.setFirstUser(e.getKey());
			if(me.getUID().equals(e.getKey())){
				return i;
			}
			lastNumFlag = e.getValue() + 1;
			i++;
		}
		
		return 0-lastNumFlag;
	}
	
	public void updateNowTime(CheckoutModel cm){
		Date date = new Date();
		cm.setTime(new Timestamp(date.getTime()));
	}
	
	public void updateActiveTime(CheckoutModel cm){
		Date date = new Date();
		cm.setActiveTime(new Timestamp(date.getTime()));
	}
	
	public String getInitJavaScript(boolean isEditor) {
		// Emits a client-side init call with the id and the editor flag.
		return "editPermissions.init({id:'"+ id +"',hasEditor:"+ isEditor +"});\n";
	}
}
