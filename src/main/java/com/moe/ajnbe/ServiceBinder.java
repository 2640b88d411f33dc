/*
 * Returns the very instance given to it, so a client bound in the same process calls the service
 * directly.
 */
package com.moe.ajnbe;

import android.os.Binder;

/**
 * Hands bound clients the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
