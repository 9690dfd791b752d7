/*
 * The two outcomes that a retry handler reports back.
 */
package com.galrevex.paysdk.controller;

public interface IRetryCallBack {
	
	void retrySuccess();
	
	void retryFail();

}
