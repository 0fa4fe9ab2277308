/*
 * The buffer is typed as a raw Object, so callers cast get() to char[]. Each thread's contents
 * persist between its uses.
 */
package com.google.a.a.a.a;

/**
 * Each thread lazily gets its own 1024-char buffer, so no buffer is ever shared between threads.
 */
final class CharBufferThreadLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new char[1024];
	}
}
