/*
 * Splits a condition expression string into typed parts: arithmetic Operator constants, Predicate
 * and BooleanOperator constants, parameter names and other tokens. of pads parentheses and
 * operator symbols with spaces and then splits on spaces. The constructor classifies each token
 * through three lookup tables built once at class load, collecting attribute and parameter names
 * as it goes. toString rejoins the parts with single spaces.
 */
package com.cyderex.data.model.query;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.cyderex.commons.base.Strings2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Expression {
  public enum Operator {
    /** Concatenation */
    CONCAT("||"),    
    /** Addition */
    PLUS("+"),
    /** Subtraction */
    MINUS("-"),
    /** Division */
    DIV("/"),
    /** Multiplication */
    MULT("*");
    
    public final String symbol;
    
    private Operator(String symbol) {
      this.symbol = symbol;
    }
  }
  
  private static final Map<String, Operator> OPERATOR_MAP;
  static {
    Map<String, Operator> tmp = new HashMap<String, Operator>();
    for (Operator o : Operator.values()) {
      tmp.put(o.symbol, o);
    }
    
    OPERATOR_MAP = Collections.unmodifiableMap(tmp);
  }
  
  private static final Map<String, BooleanOperator> BOOLEAN_OPERATOR_MAP;
  static {
    Map<String, BooleanOperator> tmp = new HashMap<String, BooleanOperator>();
    for (BooleanOperator bo : BooleanOperator.values()) {
      tmp.put(bo.operator, bo);
      // Operator text is already lowercase, so both puts store one key, and only "and" and "or"
      // match.
      tmp.put(bo.operator.toLowerCase(), bo);
    }
    
    BOOLEAN_OPERATOR_MAP = Collections.unmodifiableMap(tmp);
  }
  
  private static final Map<String, Predicate> PREDICATE_MAP;
  static {
    Map<String, Predicate> tmp = new HashMap<String, Predicate>();
    for (Predicate p : Predicate.values()) {
      tmp.put(p.value, p);
    }
    
    PREDICATE_MAP = Collections.unmodifiableMap(tmp);
  }

  public static Expression of(String expr) {
    if (Strings2.isBlank(expr)) {
      return null;
    }
    
    // Surround parentheses and operators with spaces so they become separate tokens.
    expr = expr.replace("(", " ( ");
    expr = expr.replace(")", " ) ");
    // For example, "a+b" becomes " a + b "; CONCAT comes first, so "||" is padded as a single
    // symbol.
    for (Operator op : Operator.values()) {
      expr = expr.replace(op.symbol, ' ' + op.symbol + ' ');
    }
    
    // Omitting empty strings discards the extra padding; for example, "(a+b)" yields (, a, +, b,
    // ).
    List<String> tokens = Splitter.on(' ').omitEmptyStrings().trimResults().splitToList(expr);
    return new Expression(tokens);
  }
  
  private final List<Object> parts;
  private final List<String> attributes;
  private final List<String> parameters;
  
  private Expression(List<String> tokens) {
    List<Object> tmpParts = new ArrayList<Object>();
    List<String> tmpAttributes = new ArrayList<String>(); 
    List<String> tmpParameters = new ArrayList<String>();
    
    for (String token : tokens) {
      // The '$' is dropped, so "$p1" is stored as "p1" in both parts and parameters.
      if (token.startsWith("$p")) {
        // Cut '$' at the beginning.
        token = token.substring(1);
        tmpParts.add(token);
        tmpParameters.add(token);
      }
      else if (OPERATOR_MAP.containsKey(token)) {
        tmpParts.add(OPERATOR_MAP.get(token));
      }
      else if (PREDICATE_MAP.containsKey(token)) {
        tmpParts.add(PREDICATE_MAP.get(token));
      }
      else if (BOOLEAN_OPERATOR_MAP.containsKey(token)) {
        tmpParts.add(BOOLEAN_OPERATOR_MAP.get(token));
      }
      else {
        tmpParts.add(token);
        // Other tokens that are not parentheses and neither start nor end with a quote count as
        // attributes, so a numeric literal such as 12 is listed as well.
        if (!token.equals("(") && !token.equals(")") && !token.startsWith("'") && !token.endsWith("'")) {
          tmpAttributes.add(token);
        }
      }
    }
    
    parts = Collections.unmodifiableList(tmpParts);
    attributes = Collections.unmodifiableList(tmpAttributes);
    parameters = Collections.unmodifiableList(tmpParameters);
  }

  public List<Object> getParts() {
    return parts;
  }
  
  public List<String> getParameters() {
    return parameters;
  }

  public List<String> getAttributes() {
    return attributes;
  }
  
  @Override
  public String toString() {
    return Joiner.on(' ').join(parts);
  }
}
