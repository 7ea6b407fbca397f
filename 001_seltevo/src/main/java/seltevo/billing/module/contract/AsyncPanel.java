/*
 * Lets a panel's interface be built on another thread while showing the panel waits for that
 * build. A semaphore that starts with no permits blocks setVisible(true) and waitForInit until
 * inited releases it. initAsync runs build, init and, in one form, setContractId, then always
 * calls inited. initAsyncThread runs initAsync on a shared pool at lowest priority.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

public class AsyncPanel
	extends BGPanel
{
	/**
	 * Exists only to make Semaphore.reducePermits public; it adds no behaviour.
	 */
	private static final class AsyncPanelInitSemaphore
		extends Semaphore
	{
		public AsyncPanelInitSemaphore(int permits)
		{
			super(permits);
		}

		public AsyncPanelInitSemaphore(int permits, boolean fair)
		{
			super(permits, fair);
		}

		@Override
		public void reducePermits(int reduction)
		{
			super.reducePermits(reduction);
		}
	}

	/**
	 * Becomes null once initialization ends, which turns off all later waiting.
	 */
	private AsyncPanelInitSemaphore initSemaphore=new AsyncPanelInitSemaphore(0);
	private Thread initThread=null;

	/**
	 * Tasks queue without bound, and idle workers end after one minute because the core size is
	 * zero.
	 */
	private static ThreadPoolExecutor executor=new ThreadPoolExecutor(0, 3, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor getExecutor()
	{
		return executor;
	}

	public AsyncPanel()
	{
	}

	@Override
	public void setVisible(boolean bool)
	{
		if(bool && initSemaphore!=null)
		{
			// отображение BGPanel/BGTabPanel задерживаем до окончания инициализации интерфейса
			// если идет инициализация в "основном" потоке то просто ждем
			// если запустилась thread на инициализацию то увеличиваем приоритет её потока и ждем

			try
			{
				if(initThread!=null) initThread.setPriority(Thread.MAX_PRIORITY);
				// Waits at most five seconds. On timeout it prints a stack trace and shows the
				// panel anyway.
				if(!initSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) new Exception().printStackTrace();
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		super.setVisible(bool);
	}

	public void _setVisible(boolean bool)
	{
		super.setVisible(bool);
	}

	protected void inited()
	{
		if(initSemaphore!=null)
		{
			initThread=null;
			// Releasing 1000 permits frees every waiter at once. Setting the field to null
			// afterwards makes later calls skip the semaphore.
			initSemaphore.release(1000);
			initSemaphore=null;
		}
	}

	/**
	 * Blocks with no timeout until inited runs.
	 */
	public void waitForInit()
	{
		if(initSemaphore!=null)
		{
			try
			{
				initSemaphore.acquire();
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void initAsync(final JFrame frame, final String module, final int mid)
	{
		initThread=Thread.currentThread();
		try
		{
			build();
			init(frame, module, mid);
		} finally
		{
			inited();
		}
	}

	public void initAsync(final JFrame frame, final String module, final int mid, int cid)
	{
		initThread=Thread.currentThread();
		try
		{
			build();
			init(frame, module, mid);
			setContractId(cid);
		} finally
		{
			inited();
		}
	}

	public void initAsyncThread(final JFrame frame, final String module, final int mid, final int cid)
	{
		executor.execute(new Runnable() {
			public void run()
			{
				// Runs at low priority until setVisible raises it.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				initAsync(frame, module, mid, cid);
			}
		});
	}

	public void build()
	{
	}
}
