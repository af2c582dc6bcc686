/*
 * Throws a NullPointerException only when the given object is null, attaching the message just
 * when it is non-null and not blank. Otherwise it returns.
 */
package com.selrotor.share;

public class ExceptionManager 
{
	static public void throwException(Object obj) throws NullPointerException
	{
		throwException(obj, null);
	}
	
	
	static public void throwException(Object obj, String msg) throws NullPointerException
	{
		if (obj != null) return;
		
		if (msg == null) throw new NullPointerException();
		if (msg.trim().length() == 0) throw new NullPointerException();
		
		throw new NullPointerException(msg);
	}
}
