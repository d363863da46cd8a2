/*
 * Null-tolerant helpers that close JDBC result sets, statements and connections, or roll back a
 * connection, swallowing any Throwable so cleanup in finally blocks cannot throw.
 */
package com.cyderex.data.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class SQLUtils {
	public static void closeQuietly(ResultSet cursor){
		try{
			if(cursor!=null){
				cursor.close();
			}
		}catch(Throwable e){
		}
	}

	public static void closeQuietly(Statement statement){
		try{
			if(statement!=null){
				statement.close();
			}
		}catch(Throwable e){
		}
	}
	
	/**
	 * Only rolls back; the connection stays open and still needs closeQuietly(Connection).
	 */
	public static final void safeRollback(Connection connection)
	{
	    try
	    {
	        if(connection != null)
	        {
	            connection.rollback();
	        }
	    }
	    catch(Throwable e)
	    {
	    }
	}
	
	public static void closeQuietly(Connection connection){
		try{
			if(connection!=null){
				connection.close();
			}
		}catch(Throwable e){
		}
	}
}
