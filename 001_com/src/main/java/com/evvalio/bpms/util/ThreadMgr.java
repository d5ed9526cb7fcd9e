/*
 * Runs work on one shared, process-wide thread pool. Each task passed to execute or submit is
 * wrapped so that ThreadMonit.start(4) runs before it and ThreadMonit.end() runs after it, even
 * when it throws. Tasks handed straight to the executor returned by getExecutor skip that
 * wrapping. close stops the pool and blocks until every queued and running task has finished.
 */
package com.evvalio.bpms.util;

import com.evvalio.bpms.server.monitor.ThreadMonit;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadMgr{

	private static BlockingQueue<Runnable> BQ = new ArrayBlockingQueue<Runnable>(20000);
	/**
	 * The pool keeps 20 threads and adds more, up to 80, only once the 20000-slot queue is full.
	 * Past that point, with no handler given, ThreadPoolExecutor rejects tasks with
	 * RejectedExecutionException. Threads above the core 20 end after 60 idle seconds.
	 */
	private static ExecutorService threadExecutor = new ThreadPoolExecutor(20, 80, 60, TimeUnit.SECONDS, BQ,new AWSThreadFactory());
	
	private static class InnerC<V> implements Callable<V>{

		private Callable<V> r;
		
		public InnerC(Callable<V> r) {
			this.r = r;
		}
		
		@Override
		public V call() throws Exception {
			ThreadMonit.start(4);
			try{
				return r.call();
			}finally{
				ThreadMonit.end();
			}
		}
		
	}
	
	private static class InnerR implements Runnable{

		public Runnable r;
		
		private InnerR(Runnable r){
			this.r = r;
		}
		
		@Override
		public void run() {
			ThreadMonit.start(4);
			try{
				r.run();
			}finally{
				ThreadMonit.end();
			}
		}
		
	}
	
	public static void execute(Runnable command){
		threadExecutor.execute(new InnerR(command));
	}
	
	public static Future<?> submit(final Runnable command){
		return threadExecutor.submit(new InnerR(command));
	}
	
	public static <T> Future<T> submit(Callable<T> command){
		return threadExecutor.submit(new InnerC<T>(command));
	}
	
	public static ExecutorService getExecutor(){
		return threadExecutor;
	}
	
	public static void close(){
		if(threadExecutor != null){
			threadExecutor.shutdown();
			// Polls every 100 ms with no timeout, so this waits as long as the longest task runs.
			// Interrupts during the sleep are swallowed.
			while(!threadExecutor.isTerminated()){
				try{Thread.sleep(100);}catch(Exception e){}
			}
		}
	}
	
	public static void main(String[] args){
		// With 15 tasks and 20 core threads, each task starts its own thread, so the printed queue
		// size stays 0.
		for(int i=0;i<15;i++){
			System.out.println(BQ.size());
			ThreadMgr.execute(new Runnable(){
				@Override
				public void run() {
					try{Thread.sleep(60000);}catch(Exception e){}
				}
			});
		}
	}
}
