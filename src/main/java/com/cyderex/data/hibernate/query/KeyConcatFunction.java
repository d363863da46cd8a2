/*
 * Joins the parts of a composite key into one string, both in HQL and in Java, so a
 * multi-attribute key can be compared as a single value. render writes an HQL concat of each key
 * property, formatted by its type, with the separator literal between them. The computeValue
 * methods build the matching strings from the part values. They pad or truncate each part to its
 * fixed character length.
 */
package com.cyderex.data.hibernate.query;

import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeyConcatFunction {

  private final List<AttributeModel> keyAtts;
  private final String concatSeparator;

  public KeyConcatFunction(ClassModel classModel, String concatSeparator) {
    this.concatSeparator = concatSeparator;
    this.keyAtts = new ArrayList<AttributeModel>();
    for (String keyAtt : classModel.getKeyAttributeIds()) {
      keyAtts.add(classModel.getAttributeModel(keyAtt));
    }

  }

  public void render(StringBuilder hql, String classAlias, String prefix) {
    if (prefix == null) {
      prefix = "";
    }
    hql.append("concat(");
    String concatSep = new StringBuilder().append(", '").append(concatSeparator).append("', ").toString();
    for (Iterator<AttributeModel> iterator = keyAtts.iterator(); iterator.hasNext(); ) {
      AttributeModel attribute = iterator.next();
      Translators.Translator tx = Translators.getFormatFunction(attribute.getType());
      tx.apply(hql, classAlias, ".", prefix, attribute.getPropertyName());
      if (iterator.hasNext()) {
        hql.append(concatSep);
      }
    }
    hql.append(')');
  }

  /**
   * values is indexed [key part][row], and every part must hold at least length entries.
   */
  public Object[] computeValue(String[][] values, int length) {
    String[] result = new String[length];
    for (int i = 0; i < length; i++) {
      StringBuilder sb = new StringBuilder();
      for (int j = 0; j < values.length; j++) {
        if (j > 0) {
          sb.append(concatSeparator);
        }
        pad(sb, values[j][i], keyAtts.get(j).getFixedCharLength());
      }
      result[i] = sb.toString();
    }
    return result;
  }

  /**
   * Each row of the key is an Object[] of part values. Padding lengths come from this function's
   * key attributes by position, so both must list the parts in the same order.
   */
  public Object[] computeValue(ClassKey key) {
    List<AttributeModel> attributes = key.getKeyAttributes();
    int attSize = attributes.size();
    String[] result = new String[key.size()];
    for (int i = 0; i < result.length; i++) {
      StringBuilder sb = new StringBuilder();
      for (int j = 0; j < attSize; j++) {
        if (j > 0) {
          sb.append(concatSeparator);
        }
        pad(sb, ((Object[]) key.get(i))[j], keyAtts.get(j).getFixedCharLength());
      }
      result[i] = sb.toString();
    }
    return result;
  }

  // truncates or right-pads the value with spaces to the fixed char length, if any
  private void pad(StringBuilder sb, Object value, int length) {
    // Example with length 5: abcdefg becomes abcde, ab becomes ab followed by three spaces, and
    // ab% is left as it is. A negative length or a null value is appended unchanged.
    if (value != null && length >= 0) {
      String text = value.toString();
      if (text.length() > length) {
        sb.append(text.substring(0, length));
        return;
      }
      if (text.length() >= length || text.endsWith("%")) {
        sb.append(value);
        return;
      }
      sb.append(text);
      int padding = length - text.length();
      for (int i = 0; i < padding; i++)
        sb.append(' ');
    } else {
      sb.append(value);
    }
  }

}
