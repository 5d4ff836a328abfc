package com.zyt.common;

/**
 * Marks the app's Application class. Its getters live in {@link BaseApplication}.
 */
public interface ApplicationContext {
}
