/*
 * Wraps a base Context and overrides nothing, so every call goes straight to that Context.
 */
package com.soldalio.jdsmdj.db;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * 数据库操作使用的 Context
 */
public class DatabaseContext extends ContextWrapper {

	public DatabaseContext(Context base) {
		super(base);
	}
}
