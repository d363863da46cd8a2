/*
 * Evaluates a boolean expression built from literals, OR, AND, NOT and brackets. The text is
 * upper-cased and its spaces removed, then a Node tree is built recursively by splitting at the
 * loosest-binding operator outside brackets. Evaluation then walks the tree bottom-up, storing
 * each result in its node. Only the literal TRUE is true; any other operand is false, and
 * unbalanced brackets raise ArithmeticException.
 */
package com.cyderex.data.pojo.query;

import com.cyderex.commons.base.Strings2;

import java.util.Locale;

/**
 * Evaluates an expression containing boolean operators.
 *
 */
class ExpressionEvaluator {

  private static final int UNARY_OPERATOR = 1;
  private static final int BINARY_OPERATOR = 2;
  /**
   * A lower priority binds more loosely and is split first. For example, "TRUEORFALSEANDTRUE"
   * splits at OR into TRUE and FALSEANDTRUE, giving true.
   */
  protected static final Operator[] OPERATORS = { new Operator("OR", BINARY_OPERATOR, 0),
      new Operator("AND", BINARY_OPERATOR, 5),
      new Operator("NOT", UNARY_OPERATOR, 10) };

  protected static class Operator {
    public final String name;
    public final int type;
    public final int priority;

    public Operator(String name, int type, int priority) {
      this.name = name;
      this.type = type;
      this.priority = priority;
    }
  }

  public static boolean evaluate(String expression) {
    if (Strings2.isBlank(expression)) {
      // by default the value is true;
      return true;
    }

    // Because spaces are removed, operators are found by scanning the merged text, as in
    // "TRUEORFALSE", rather than by separate words.
    expression = expression.toUpperCase(Locale.US).replace(" ", "");  
    return evaluate(new Node(null, expression, 0));

  }

  /**
   * A leaf returns the value set when its node was built. An operator node computes its children
   * first and caches the result in its own value.
   */
  private static boolean evaluate(Node node) {
    Operator operator = node.getOperator();
    if (operator != null && node.hasChild()) {
      if (operator.type == UNARY_OPERATOR) {
        node.setValue(evaluateExpression(operator, evaluate(node.getLeft()), true));
      } else if (operator.type == BINARY_OPERATOR) {
        node.setValue(evaluateExpression(operator, evaluate(node.getLeft()), evaluate(node.getRight())));
      }
    }
    return node.getValue();
  }

  private static boolean evaluateExpression(Operator operator, boolean left, boolean right) throws ArithmeticException {
    if ("OR".equals(operator.name)) {
      if (!left && !right) {
        return false;
      }
      return true;
    } else if ("AND".equals(operator.name)) {
      if (left && right) {
        return true;
      }
      return false;
    } else if ("NOT".equals(operator.name)) {
      return !left;
    }
    return true;
  }

  private static class Node {
    public Operator nodeOperator = null;
    public Node leftNode = null;
    public Node rightNode = null;
    public boolean nodeValue = false;

    /**
     * Outer brackets are stripped before the balance check, so "((TRUE))" becomes the leaf TRUE.
     * With a strict comparison, the first top-level operator of the lowest priority wins:
     * "AORBORC" splits into A and BORC.
     */
    public Node(Node parentNode, String text, int level) {
      text = removeBrackets(text);
      int startOperator = 0;
      if (checkBrackets(text) != 0) {
        throw new ArithmeticException("The expression brackets are unbalanced.");
      }
      nodeValue = "TRUE".equalsIgnoreCase(text);
      int sLength = text.length();
      int inBrackets = 0;
      for (int i = 0; i < sLength; i++) {
        if (text.charAt(i) == '(') {
          inBrackets++;
        } else if (text.charAt(i) == ')') {
          inBrackets--;
        } else if (inBrackets == 0) {
          Operator candidate = getOperator(text, i);
          if (candidate != null) {
            if (nodeOperator == null || nodeOperator.priority > candidate.priority) {
              nodeOperator = candidate;
              startOperator = i;
            }
          }
        }
      }
      if (nodeOperator != null) {
        // NOT is treated as unary only when it starts the text. For example, "NOT(FALSE)" gets the
        // child "(FALSE)", which evaluates to false, so the node is true. A binary operator is
        // used only when it does not start the text, so a node matching neither case stays a leaf.
        if (startOperator == 0 && nodeOperator.type == UNARY_OPERATOR) {
          if (checkBrackets(text.substring(nodeOperator.name.length())) == 0) {
            leftNode = new Node(this, text.substring(nodeOperator.name.length()), level + 1);
            rightNode = null;
          } else {
            throw new ArithmeticException(
                "The unary operator '" + nodeOperator.name + "' has missing or unbalanced brackets");
          }
        } else if (startOperator > 0 && nodeOperator.type == BINARY_OPERATOR) {
          leftNode = new Node(this, text.substring(0, startOperator), level + 1);
          rightNode = new Node(this, text.substring(startOperator + nodeOperator.name.length()), level + 1);
        }
      }
    }

    /**
     * Tests whether the run of letters or digits starting at this position begins with an operator
     * name, checking OR, AND and NOT in that order.
     */
    private Operator getOperator(String text, int start) {
      String word = text.substring(start);
      word = getNextWord(word);
      for (int i = 0; i < OPERATORS.length; i++) {
        if (word.startsWith(OPERATORS[i].name)) {
          return OPERATORS[i];
        }
      }
      return null;
    }

    /**
     * Scanning starts at index 1, so the first character is always part of the word even when it
     * is not a letter or digit.
     */
    private String getNextWord(String text) {
      int sLength = text.length();
      for (int i = 1; i < sLength; i++) {
        char c = text.charAt(i);
        if (!Character.isLetterOrDigit(c)) {
          return text.substring(0, i);
        }
      }
      return text;
    }

    /**
     * Returns the net bracket count, where 0 means balanced. Once the count goes negative, later
     * opening brackets are not counted, so ")(" gives -1 rather than 0.
     */
    protected int checkBrackets(String text) {
      int sLength = text.length();
      int inBracket = 0;
      for (int i = 0; i < sLength; i++) {
        if (text.charAt(i) == '(' && inBracket >= 0) {
          inBracket++;
        } else if (text.charAt(i) == ')') {
          inBracket--;
        }
      }
      return inBracket;
    }

    protected boolean hasChild() {
      if (leftNode != null || rightNode != null) {
        return true;
      }
      return false;
    }

    protected Node getLeft() {
      return leftNode;
    }

    protected Node getRight() {
      return rightNode;
    }

    protected Operator getOperator() {
      return nodeOperator;
    }

    protected boolean getValue() {
      return nodeValue;
    }

    protected void setValue(boolean value) {
      this.nodeValue = value;
    }

    /**
     * Strips an outer pair only when the inner text is balanced by checkBrackets. "(A)OR(B)" is
     * kept, because its inner "A)OR(B" counts -1, and "()" is kept by the length test. The result
     * is then stripped again until it stops changing.
     */
    public String removeBrackets(String text) {
      String res = text;
      if (text.length() > 2 && res.charAt(0) == '(' && res.endsWith(")")) {
    	if(checkBrackets(text.substring(1, text.length()-1))==0)
    		res = res.substring(1, res.length() - 1);
      }

      return !res.equals(text) ? removeBrackets(res) : res;
    }
  }
}
