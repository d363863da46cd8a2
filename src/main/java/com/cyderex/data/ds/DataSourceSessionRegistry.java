package com.cyderex.data.ds;

import com.cyderex.commons.base.SafeThreadLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Manages the contextual sessions opened within the current scope context.
 *
 */
public class DataSourceSessionRegistry<T extends DataSourceSession> {

  /**
   * Each thread keeps a stack of sessions per data source, so a session registered later on the
   * same thread shadows earlier ones until it is unregistered.
   */
  private final SafeThreadLocal<Map<DataSource, Stack<T>>> context = 
      new SafeThreadLocal<Map<DataSource, Stack<T>>>("DataSourceSessions");
  
  /**
   * Returns the current session registered for the specified data-source
   * @param dataSource the dataSource to be used for obtaining the related session
   * @return the current session or null
   */
  public T getCurrentSession(DataSource dataSource) {
    if (dataSource != null) {
      Map<DataSource, Stack<T>> sessions = context.get();
      if (sessions != null) {
        Stack<T> stack = sessions.get(dataSource);
        if (stack != null && !stack.isEmpty()) {
          // The most recently registered session is the current one.
          return stack.lastElement();
        }
      }
    }
    return null;
  }
  
  
  /**
   * Registers the session passed
   * @param session the session to register
   * @return returns the registered session
   */
  public T register(T session) {
    if (session == null) {
      return null;
    }
    Map<DataSource, Stack<T>> sessions = context.get();
    if (sessions == null) {
      sessions = new HashMap<DataSource, Stack<T>>();
      context.set(sessions);
    }
    // Sessions are grouped by what getDataSource() returns at registration; unregister looks them
    // up the same way.
    Stack<T> stack = sessions.get(session.getDataSource());
    if (stack == null) {
      stack = new Stack<T>();
      sessions.put(session.getDataSource(), stack);
    }
    stack.push(session);
    return session;
  }
  
  /**
   * Unregisters the given session if the session is stored as the current scope session
   * @param session the session to unregister 
   * @throws IllegalArgumentException if the session passed does not reference the currently
   * active context session  
   */
  public void unregister(T session) {
    if (session == null) {
      return;
    }
    Map<DataSource, Stack<T>> sessions = context.get();
    // A thread with no sessions at all returns quietly, while a thread missing only this data
    // source's stack gets an exception.
    if (sessions != null) {
      Stack<T> stack = sessions.get(session.getDataSource());
      if (stack == null) {
        throw new IllegalArgumentException("The current thread " + 
        Thread.currentThread().getName() + " has no active session for the data-source " + 
        session.getDataSource());
      }
      // Removes the session wherever it sits in the stack, not only from the top, so sessions may
      // be unregistered out of order.
      if (!stack.remove(session)) {
        throw new IllegalArgumentException("The current thread " + 
        Thread.currentThread().getName() + " is not the owner of the session " + session);
      }
      if (stack.isEmpty()) {
        sessions.remove(session.getDataSource());
      }
      // Dropping the thread-local once nothing is registered leaves an idle thread holding no map.
      if (sessions.isEmpty()) {
        context.remove();
      }
    }
  }

}
