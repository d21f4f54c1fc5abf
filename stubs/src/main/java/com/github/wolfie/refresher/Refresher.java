/*
 * Stand-in for the Refresher Vaadin 6 add-on, which no Maven registry serves. Written from this
 * project's callers only and built on Vaadin's core ProgressIndicator, so it renders with the
 * default widgetset.
 *
 * The browser side of a ProgressIndicator polls the server every polling interval, but a poll is
 * an empty request: it calls neither changeVariables nor paintContent on the indicator. So the
 * listeners are called from a transaction listener of the application, at the start of each
 * request once the refresh interval has passed. The poll keeps those requests coming, and any
 * change the listeners make is painted in the response to the same request.
 */
package com.github.wolfie.refresher;

import java.io.Serializable;
import java.util.ArrayList;

import com.vaadin.Application;
import com.vaadin.service.ApplicationContext;
import com.vaadin.service.ApplicationContext.TransactionListener;
import com.vaadin.ui.ProgressIndicator;

/**
 * Calls its RefreshListeners every refresh interval, in milliseconds, while the interval is above
 * 0 and the component is attached. An interval of 0 or less stops the refreshes and the polling.
 */
public class Refresher extends ProgressIndicator {

	/**
	 * Called by the Refresher every refresh interval, with the Refresher itself as source.
	 */
	public interface RefreshListener extends Serializable {
		public void refresh(Refresher source);
	}

	private ArrayList<RefreshListener> listeners = new ArrayList<RefreshListener>();

	private long refreshInterval = 0;

	/**
	 * When the listeners last ran, or when the interval was last set.
	 */
	private long lastRefresh = System.currentTimeMillis();

	private TransactionListener transactionListener = null;

	private ApplicationContext context = null;

	/**
	 * Unlike the add-on, which is its own component with its own client widget, this is a
	 * zero-sized indeterminate ProgressIndicator, so callers also reach ProgressIndicator methods
	 * such as setValue and setPollingInterval.
	 */
	public Refresher() {
		super();
		setIndeterminate(true);
		// Kept out of sight: a zero-sized indicator in a visible layout still polls.
		setWidth("0px");
		setHeight("0px");
		setRefreshInterval(0);
	}

	public void addListener(RefreshListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Sets the time between refreshes in milliseconds. The first refresh comes one interval
	 * after this call. 0 or less stops the refreshes, and the browser stops polling.
	 */
	public void setRefreshInterval(long intervalInMillis) {
		refreshInterval = intervalInMillis;
		lastRefresh = System.currentTimeMillis();
		if (intervalInMillis > 0) {
			setPollingInterval((int) Math.min(intervalInMillis, Integer.MAX_VALUE));
			// A disabled indicator does not poll. The browser's timer would not take an interval
			// of 0, so disabling is how polling stops.
			setEnabled(true);
		} else {
			setEnabled(false);
		}
		requestRepaint();
	}

	public long getRefreshInterval() {
		return refreshInterval;
	}

	@Override
	public void attach() {
		super.attach();
		final Application application = getApplication();
		if (application == null || application.getContext() == null) {
			return;
		}
		if (transactionListener != null) {
			return;
		}
		context = application.getContext();
		transactionListener = new TransactionListener() {
			public void transactionStart(Application app, Object transactionData) {
				if (app != application) {
					return;
				}
				// Requests are handled under the application lock; the listeners run under it
				// too, as any other change to the components does.
				synchronized (application) {
					refreshIfDue();
				}
			}

			public void transactionEnd(Application app, Object transactionData) {
			}
		};
		context.addTransactionListener(transactionListener);
	}

	@Override
	public void detach() {
		if (context != null && transactionListener != null) {
			context.removeTransactionListener(transactionListener);
		}
		transactionListener = null;
		context = null;
		super.detach();
	}

	/**
	 * Calls the listeners when the interval is above 0, the Refresher is still attached and the
	 * interval has passed since the last refresh. A listener may change the interval, remove this
	 * Refresher or add listeners while it runs.
	 */
	private void refreshIfDue() {
		if (refreshInterval <= 0 || getApplication() == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastRefresh < refreshInterval) {
			return;
		}
		lastRefresh = now;
		ArrayList<RefreshListener> current = new ArrayList<RefreshListener>(listeners);
		for (RefreshListener listener : current) {
			try {
				listener.refresh(this);
			} catch (Exception e) {
				System.out.println("refresh listener failed: " + e);
				e.printStackTrace();
			}
		}
	}
}
