// Stand-in for afinal's HTTP callback.
package net.tsz.afinal.http;

/**
 * Lacks afinal's onStart and onLoading callbacks.
 */
public abstract class AjaxCallBack<T> {
	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
