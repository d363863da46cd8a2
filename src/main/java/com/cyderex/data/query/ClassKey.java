/*
 * Holds the key values of a class model's entities, either one value per entry when the model has
 * a single key attribute or one Object[] row per entry when it has several, plus a read-only
 * wrapper that forwards reads. Each incoming value is passed through ValueConverter.asObject with
 * its key attribute's Java type, whether it is given directly, parsed from a string or read from a
 * bean property through Beans. Values go back onto beans through Beans.setProperty. The base set
 * and setFrom methods call clear() and then the matching add method. The no-position getters and
 * writeToBean(Object) work on entry 0 and return null or do nothing when the key is empty.
 */
package com.cyderex.data.query;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ClassKey a key for a class model, it is not dependent from the class of the actual key but it
 * only contains the actual values (one or more depending on the number of attributes of the key)
 */
public abstract class ClassKey implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The attribute count picks the implementation: two or more give a composite key, and anything
	 * else gives a simple key. A simple key's constructor reads index 0 of the key attribute list,
	 * so the model needs at least one key attribute.
	 */
	public static ClassKey of(final ClassModel classModel) {
		if (classModel.getKeyAttributes().size() > 1) {
			return new CompositeClassKey(classModel);
		}
		return new SimpleClassKey(classModel);
	}

	/**
	 * The wrapper keeps a reference to the given key rather than a copy, so later changes to that
	 * key show through the wrapper.
	 */
	public static ClassKey unmodifiable(final ClassKey classKey) {
		return new UnmodifiableClassKey(classKey);
	}

	/**
	 * A wrapper is judged by its delegate. A composite key fails if any part of any row is null or
	 * equals the empty string. A non-empty simple key passes without its values being inspected.
	 */
	public static boolean isValid(final ClassKey classKey) {
		if (classKey == null || classKey.isEmpty()) {
			return false;
		}
		if (classKey instanceof UnmodifiableClassKey) {
			return isValid(((UnmodifiableClassKey) classKey).delegate);
		}
		if (classKey instanceof CompositeClassKey) {
			for (final Object[] row : ((CompositeClassKey) classKey).values) {
				for (final Object obj : row) {
					if (obj == null || "".equals(obj)) {
						return false;
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Transient, so Java serialization writes only the values and leaves this field null after
	 * deserialization.
	 */
	protected final transient ClassModel classModel;

	/**
	 * Private, so only the nested implementations can extend this class.
	 */
	private ClassKey(final ClassModel classModel) {
		this.classModel = classModel;
	}

	public ClassModel getClassModel() {
		return classModel;
	}

	public List<AttributeModel> getKeyAttributes() {
		return classModel.getKeyAttributes();
	}

	public abstract AttributeModel getKeyAttribute();

	public abstract boolean isComposite();

	public abstract ClassKey add(Object value);

	public abstract ClassKey add(Object... value);

	public abstract ClassKey add(ClassKey key);

	public abstract ClassKey addFrom(Object bean) throws DataException;

	public abstract ClassKey addFrom(Collection<? extends Object> beans) throws DataException;

	public abstract ClassKey addFromString(String value);

	public abstract ClassKey set(Object value);

	public abstract ClassKey set(Object... value);

	public abstract ClassKey clear();

	public abstract int size();

	public abstract boolean isEmpty();

	public abstract void writeToBean(Object bean, int pos) throws DataException;

	public abstract <T> T get(int pos);

	public abstract ClassKey createCopy();

	public abstract <T> T get(AttributeModel attribute, int pos);

	public abstract void setAttribute(AttributeModel keyAttribute, Object value);

	public abstract void removeValues(ClassKey key);

	public abstract String getStringValue(int pos);

	/**
	 * Passing this key to itself empties it and adds nothing back, because clear() runs first. A
	 * null argument also just clears.
	 */
	public ClassKey set(final ClassKey key) {
		if (key == null || key == this) {
			clear();
			return this;
		}
		clear();
		return add(key);
	}

	public ClassKey setFrom(final Object bean) throws DataException {
		clear();
		return addFrom(bean);
	}

	public ClassKey setFrom(final Collection<? extends Object> beans) throws DataException {
		clear();
		return addFrom(beans);
	}

	public ClassKey setFromString(final String value) {
		clear();
		return addFromString(value);
	}

	/**
	 * Only entry 0 is written. Nothing happens when the key is empty or the bean is null.
	 */
	public void writeToBean(final Object bean) throws DataException {
		if (!isEmpty() && bean != null) {
			writeToBean(bean, 0);
		}
	}

	/**
	 * Returns null on an empty key where get(0) would throw. For a composite key the result is the
	 * Object[] row.
	 */
	public <T> T get() {
		if (isEmpty()) {
			return null;
		}
		return get(0);
	}

	public String getStringValue() {
		if (isEmpty()) {
			return null;
		}
		return getStringValue(0);
	}

	/**
	 * The cast selects add(Object) rather than the varargs overload. A composite row therefore
	 * goes through asObjectArray and is stored as one entry in the new key.
	 */
	public ClassKey getKeyAt(final int pos) {
		return of(classModel).add((Object) get(pos));
	}

	public <T> T get(final AttributeModel attribute) {
		if (isEmpty()) {
			return null;
		}
		return get(attribute, 0);
	}

	/**
	 * Gives one element per entry, holding that attribute's value in each entry, so a key with 3
	 * entries yields a 3-element array. Returns null, not an empty array, when the key is empty.
	 */
	public Object[] getValues(final AttributeModel attribute) {
		if (isEmpty()) {
			return null;
		}
		final Object[] values = new Object[size()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = get(attribute, i);
		}
		return values;
	}

	/**
	 * Entries are kept in insertion order and duplicates are allowed. Null values passed to add,
	 * addFrom or addFromString are skipped.
	 */
	private static class SimpleClassKey extends ClassKey {
		private static final long serialVersionUID = 1L;
		protected final transient AttributeModel keyAttribute;

		private final List<Object> values = new ArrayList<Object>();

		private SimpleClassKey(final ClassModel classModel) {
			super(classModel);
			this.keyAttribute = classModel.getKeyAttributes().get(0);
		}

		@Override
		public AttributeModel getKeyAttribute() {
			return keyAttribute;
		}

		@Override
		public boolean isComposite() {
			return false;
		}

		@Override
		public ClassKey add(final Object value) {
			if (value == null) {
				return this;
			}
			// Converting on entry stores values in the attribute's type, which removeValues
			// depends on because it matches entries with equals.
			values.add(ValueConverter.asObject(value, keyAttribute.getJavaType()));
			return this;
		}

		@Override
		public ClassKey add(final Object... value) {
			if (value == null || value.length == 0) {
				return this;
			}
			// A simple key takes at most one value per call. An empty or null array, or a null
			// value, adds nothing.
			if (value.length > 1) {
				throw new IllegalArgumentException(
						"Wrong value size, expecting 1 but got an array of " + value.length + " elements");
			}
			if (value[0] != null) {
				values.add(ValueConverter.asObject(value[0], keyAttribute.getJavaType()));
			}
			return this;
		}

		@Override
		public ClassKey add(final ClassKey key) {
			// Adding this key to itself is ignored. The class models are compared by identity, so
			// an equal but separate model instance is rejected.
			if (key == null || key == this) {
				return this;
			}
			if (!(key instanceof SimpleClassKey)) {
				throw new IllegalArgumentException(
						"Incompatible class key " + classModel + " != " + key.getClassModel());
			}
			if (classModel != key.getClassModel()) {
				throw new IllegalArgumentException(
						"Incompatible class key " + classModel + " != " + key.getClassModel());
			}
			this.values.addAll(((SimpleClassKey) key).values);
			return this;
		}

		@Override
		public ClassKey addFrom(final Object bean) throws DataException {
			if (bean == null) {
				return this;
			}
			// Reads the bean property named by the key attribute. The value is kept only if it is
			// still non-null after conversion.
			Object value = Beans.getProperty(bean, keyAttribute.getPropertyName());
			value = ValueConverter.asObject(value, keyAttribute.getJavaType());
			if (value != null) {
				values.add(value);
			}
			return this;
		}

		@Override
		public ClassKey addFrom(final Collection<? extends Object> beans) throws DataException {
			if (beans == null) {
				return this;
			}
			for (final Object bean : beans) {
				addFrom(bean);
			}
			return this;
		}

		@Override
		public ClassKey addFromString(final String value) {
			// A string that Strings2.isBlank reports as blank adds nothing. Otherwise the text is
			// converted to the attribute's type.
			if (Strings2.isBlank(value)) {
				return this;
			}
			final Object typedValue = ValueConverter.asObject(value, keyAttribute.getJavaType());
			if (typedValue != null) {
				values.add(typedValue);
			}
			return this;
		}

		@Override
		public ClassKey set(final Object value) {
			values.clear();
			if (value == null) {
				return this;
			}
			return add(value);
		}

		@Override
		public ClassKey set(final Object... value) {
			// Unlike add(Object...), extra elements are not rejected: set(1, 2) keeps only the
			// converted 1 and drops the 2.
			values.clear();
			if (value == null || value.length == 0) {
				return this;
			}
			return add(value[0]);
		}

		@Override
		public ClassKey clear() {
			values.clear();
			return this;
		}

		@Override
		public int size() {
			return values.size();
		}

		@Override
		public boolean isEmpty() {
			return values.isEmpty();
		}

		@Override
		public void writeToBean(final Object bean, final int pos) throws DataException {
			if (bean != null) {
				try {
					// A position outside the list throws IndexOutOfBoundsException, which the
					// catch wraps in DataException just like a property-setting failure. A null
					// entry writes nothing.
					final Object value = values.get(pos);
					if (value != null) {
						Beans.setProperty(bean, keyAttribute.getPropertyName(), value);
					}
				} catch (final Exception e) {
					throw new DataException("Unable to set primary key value on bean " + bean.getClass(), e);
				}
			}
		}

		@Override
		public <T> T get(final int pos) {
			return (T) values.get(pos);
		}

		@Override
		public String getStringValue(final int pos) {
			final Object value = values.get(pos);
			return value == null ? null : value.toString();
		}

		@Override
		public ClassKey createCopy() {
			// The copy gets its own list, so adding or removing entries later does not affect this
			// key, but the value objects themselves are shared.
			final ClassKey key = ClassKey.of(classModel);
			if (size() > 0) {
				((SimpleClassKey) key).values.addAll(values);
			}
			return key;
		}

		@Override
		public <T> T get(final AttributeModel attribute, final int pos) {
			// The attribute must be this key's own attribute instance, since the check uses
			// identity.
			if (keyAttribute != attribute) {
				throw new IllegalArgumentException("Invalid key attribute " + attribute);
			}
			return (T) values.get(pos);
		}

		@Override
		public void setAttribute(final AttributeModel keyAttribute, final Object value) {
			if (this.keyAttribute != keyAttribute) {
				throw new IllegalArgumentException("Invalid key attribute " + keyAttribute);
			}

			// Replaces every entry. An Object[] argument becomes one entry per element, and its
			// elements are not filtered for null as add's are; any other value becomes the single
			// entry.
			values.clear();
			if (value != null) {
				if (value.getClass().isArray()) {
					for (final Object row : (Object[]) value) {
						values.add(ValueConverter.asObject(row, this.keyAttribute.getJavaType()));
					}
				} else {
					values.add(ValueConverter.asObject(value, this.keyAttribute.getJavaType()));
				}
			}
		}

		@Override
		public void removeValues(final ClassKey key) {
			// An empty key returns before the type check, so any argument is accepted in that
			// case.
			if (isEmpty()) {
				return;
			}
			if (!(key instanceof SimpleClassKey)) {
				throw new IllegalArgumentException(
						"Incompatible class key " + classModel + " != " + key.getClassModel());
			}
			// removeAll matches with equals and removes every occurrence, duplicates included, of
			// each value held by the other key.
			values.removeAll(((SimpleClassKey) key).values);
		}

		@Override
		public String toString() {
			// Produces text such as Name[id:7][size:2]{10, 11}, with <NULL> in place of a null
			// entry.
			final StringBuilder sb = new StringBuilder();
			sb.append(classModel.getName());
			sb.append("[id:").append(classModel.getId()).append("][size:").append(size()).append("]");
			sb.append("{");
			final Iterator<Object> iterator = values.iterator();
			while (iterator.hasNext()) {
				final Object keyValue = iterator.next();
				if (keyValue != null) {
					sb.append(keyValue);
				} else {
					sb.append("<NULL>");
				}
				if (iterator.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append('}');
			return sb.toString();
		}
	}

	private static class CompositeClassKey extends ClassKey {
		private static final long serialVersionUID = 1L;
		/**
		 * Separates row parts in getStringValue, addFromString and toString, so "10|a" is the text
		 * form of a two-part row.
		 */
		private static final char KEY_VALUES_SEPARATOR = '|';
		/**
		 * The order of this list fixes the column index of each attribute within every row.
		 */
		protected final transient List<AttributeModel> keyAttributes;

		private final List<Object[]> values = new ArrayList<Object[]>();

		private CompositeClassKey(final ClassModel classModel) {
			super(classModel);
			this.keyAttributes = classModel.getKeyAttributes();
		}

		@Override
		public AttributeModel getKeyAttribute() {
			throw new UnsupportedOperationException(
					"This key is composite, ClassKey.getKeyAttributes() must be used instead");
		}

		@Override
		public boolean isComposite() {
			return true;
		}

		@Override
		public ClassKey add(final Object value) {
			if (value == null) {
				return this;
			}
			// asObjectArray turns the value into an array, and the varargs add then checks its
			// length against the attribute count.
			return add(ValueConverter.asObjectArray(value));
		}

		@Override
		public ClassKey add(final Object... value) {
			if (value == null) {
				return this;
			}
			// A row must supply exactly one value per key attribute. For a two-attribute model,
			// add(10) throws while add(10, "a") stores one row.
			if (keyAttributes.size() != value.length) {
				throw new IllegalArgumentException("Wrong value size, expecting "
						+ classModel.getKeyAttributeIds().size() + " but got an array of " + value.length + " elements");
			}
			// A fresh array is built, so the caller's array is never stored. Each part is
			// converted with the Java type of the attribute in the same column.
			final Object[] row = new Object[value.length];
			for (int i = 0; i < row.length; ++i) {
				row[i] = ValueConverter.asObject(value[i], keyAttributes.get(i).getJavaType());
			}
			values.add(row);
			return this;
		}

		@Override
		public ClassKey add(final ClassKey key) {
			if (key == null || key == this) {
				return this;
			}
			if (!(key instanceof CompositeClassKey)) {
				throw new IllegalArgumentException(
						"Incompatible class key " + classModel + " != " + key.getClassModel());
			}
			if (classModel != key.getClassModel()) {
				throw new IllegalArgumentException(
						"Incompatible class key " + classModel + " != " + key.getClassModel());
			}
			// Only references to the row arrays are copied, so both keys share the same arrays,
			// and setAttribute on either key changes rows that the other key also sees.
			this.values.addAll(((CompositeClassKey) key).values);
			return this;
		}

		@Override
		public ClassKey addFrom(final Object bean) throws DataException {
			if (bean != null) {
				// A row is kept if at least one part is non-null after conversion. With id null
				// and code "a" the row is kept, while an all-null row is skipped.
				boolean valid = false;
				final Object[] key = new Object[keyAttributes.size()];
				for (int i = 0; i < key.length; ++i) {
					key[i] = Beans.getProperty(bean, keyAttributes.get(i).getPropertyName());
					key[i] = ValueConverter.asObject(key[i], keyAttributes.get(i).getJavaType());
					valid |= key[i] != null;
				}
				if (valid) {
					values.add(key);
				}
			}
			return this;
		}

		@Override
		public ClassKey addFrom(final Collection<? extends Object> beans) throws DataException {
			if (beans == null) {
				return this;
			}
			for (final Object bean : beans) {
				addFrom(bean);
			}
			return this;
		}

		@Override
		public ClassKey addFromString(final String value) {
			if (Strings2.isBlank(value)) {
				return this;
			}
			boolean valid = false;
			final Object[] key = new Object[keyAttributes.size()];
			// Guava's Splitter keeps empty tokens by default, so "10|" gives two tokens, "10" and
			// "". The token count must match the attribute count: "10" alone throws for a
			// two-attribute model.
			final List<String> tokens = Splitter.on(KEY_VALUES_SEPARATOR).splitToList(value);
			if (tokens.size() != key.length) {
				throw new IllegalArgumentException(
						"Invalid key value '" + value + "' for class-model " + classModel.getNameAndId());
			}
			for (int i = 0; i < key.length; ++i) {
				key[i] = ValueConverter.asObject(tokens.get(i), keyAttributes.get(i).getJavaType());
				valid |= key[i] != null;
			}
			if (valid) {
				values.add(key);
			}
			return this;
		}

		@Override
		public ClassKey set(final Object value) {
			values.clear();
			if (value == null) {
				return this;
			}
			// Clears first, so when the converted array has the wrong length the exception leaves
			// the key empty.
			return add(ValueConverter.asObjectArray(value));
		}

		@Override
		public ClassKey set(final Object... value) {
			values.clear();
			// A null array leaves the key empty. A wrong-length array throws only after the clear
			// has already run.
			return add(value);
		}

		@Override
		public ClassKey clear() {
			values.clear();
			return this;
		}

		@Override
		public int size() {
			return values.size();
		}

		@Override
		public boolean isEmpty() {
			return values.isEmpty();
		}

		@Override
		public void writeToBean(final Object bean, final int pos) throws DataException {
			if (bean != null) {
				try {
					// Every part is written, null parts included, unlike the simple key, which
					// skips a null entry.
					final Object[] value = values.get(pos);
					if (value != null) {
						for (int i = 0; i < value.length; ++i) {
							Beans.setProperty(bean, keyAttributes.get(i).getPropertyName(), value[i]);
						}
					}
				} catch (final Exception e) {
					throw new DataException("Unable to set primary key value on bean " + bean.getClass(), e);
				}
			}
		}

		@Override
		public <T> T get(final int pos) {
			// Returns the stored row array itself, so writing into it changes this key and any key
			// that shares the row.
			return (T) values.get(pos);
		}

		@Override
		public String getStringValue(final int pos) {
			final Object[] value = values.get(pos);
			// A null part becomes empty text: [10, "a"] gives "10|a" and [10, null] gives "10|".
			// That matches the token form addFromString splits.
			return value == null ? null : Joiner.on(KEY_VALUES_SEPARATOR).useForNull("").join(value);
		}

		@Override
		public ClassKey createCopy() {
			// The copy gets its own row list, but the Object[] rows inside it are the same arrays
			// as in this key.
			final ClassKey key = ClassKey.of(classModel);
			if (size() > 0) {
				((CompositeClassKey) key).values.addAll(values);
			}
			return key;
		}

		@Override
		public <T> T get(final AttributeModel attribute, final int pos) {
			// The row is fetched before the attribute lookup, so a bad position throws
			// IndexOutOfBoundsException even when the attribute is also wrong.
			final Object[] keyValue = values.get(pos);
			final int attIndex = classModel.getKeyAttributes().indexOf(attribute);
			if (attIndex == -1) {
				throw new IllegalArgumentException("Invalid key attribute " + attribute);
			}
			return (T) keyValue[attIndex];
		}

		@Override
		public void setAttribute(final AttributeModel keyAttribute, final Object value) {
			// An empty key first gets one all-null row so the value has a row to land in. indexOf
			// matches with equals, and an attribute outside the key gives -1, which fails on the
			// first array write.
			if (isEmpty()) {
				values.add(new Object[keyAttributes.size()]);
			}
			final int attrIndex = keyAttributes.indexOf(keyAttribute);
			if (value == null) {
				for (final Object[] row : values) {
					row[attrIndex] = null;
				}
			} else if (value.getClass().isArray()) {
				final Object[] keyValues = (Object[]) value;
				for (int i = 0; i < keyValues.length; ++i) {
					if (values.size() < keyValues.length) {
						values.add(new Object[keyAttributes.size()]);
					}
					final Object[] row = values.get(i);
					row[attrIndex] = ValueConverter.asObject(keyValues[i], keyAttribute.getJavaType());
				}
			} else {
				// A single value is written into this column of every existing row.
				for (final Object[] row : values) {
					row[attrIndex] = ValueConverter.asObject(value, keyAttribute.getJavaType());
				}
			}
		}

		/**
		 * Joins a composite row into one comparable text, a null part written as <NULL>.
		 */
		private static final Joiner ROW_TEXT = Joiner.on('$').useForNull("<NULL>");

		@Override
		public void removeValues(final ClassKey key) {
			if (isEmpty()) {
				return;
			}
			if (!(key instanceof CompositeClassKey)) {
				throw new IllegalArgumentException(
						"Incompatible class key " + classModel + " != " + key.getClassModel());
			}
			// Arrays compare by identity, so a set of Object[] would never match rows with equal
			// contents. Each row is turned into its '$'-joined text and compared as a string
			// instead; for example, [10, "a"] becomes "10$a", and a null part is written <NULL>.
			final Set<String> toRemove = new HashSet<String>();
			for (final Object[] value : ((CompositeClassKey) key).values) {
				if (value != null) {
					toRemove.add(ROW_TEXT.join(value));
				}
			}
			// Matching is by text, so every row whose joined text matches is removed, duplicates
			// included, and rows whose parts print the same text count as equal.
			final Iterator<Object[]> iterator = values.iterator();
			while (iterator.hasNext()) {
				final Object[] value = iterator.next();
				if (value != null && toRemove.contains(ROW_TEXT.join(value))) {
					iterator.remove();
				}
			}
		}

		@Override
		public String toString() {
			// Produces text such as Name[id:7][size:1]{10|a}, with <NULL> for a null part and
			// <NULL_ROW> for a null row.
			final StringBuilder sb = new StringBuilder();
			sb.append(classModel.getName());
			sb.append("[id:").append(classModel.getId()).append("][size:").append(size()).append("]");
			sb.append("{");
			final Iterator<Object[]> iterator = values.iterator();
			while (iterator.hasNext()) {
				final Object[] keyValue = iterator.next();
				if (keyValue != null) {
					Joiner.on(KEY_VALUES_SEPARATOR).useForNull("<NULL>").appendTo(sb, keyValue);
				} else {
					sb.append("<NULL_ROW>");
				}
				if (iterator.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Every method that would change the values throws UnsupportedOperationException, and every
	 * read is forwarded to the delegate.
	 */
	private static class UnmodifiableClassKey extends ClassKey {
		private static final long serialVersionUID = 1L;

		private final ClassKey delegate;

		public UnmodifiableClassKey(final ClassKey delegate) {
			// The class model is taken from the delegate, so a null delegate fails here.
			super(delegate.getClassModel());
			this.delegate = delegate;
		}

		@Override
		public AttributeModel getKeyAttribute() {
			return delegate.getKeyAttribute();
		}

		@Override
		public boolean isComposite() {
			return delegate.isComposite();
		}

		@Override
		public ClassKey add(final Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey add(final Object... value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey add(final ClassKey key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey addFrom(final Object bean) throws DataException {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey addFrom(final Collection<? extends Object> beans) throws DataException {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey addFromString(final String value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey set(final Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey set(final Object... value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey clear() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int size() {
			return delegate.size();
		}

		@Override
		public boolean isEmpty() {
			return delegate.isEmpty();
		}

		@Override
		public void writeToBean(final Object bean, final int pos) throws DataException {
			delegate.writeToBean(bean, pos);
		}

		@Override
		public <T> T get(final int pos) {
			// For a composite delegate this returns the delegate's own row array.
			return delegate.get(pos);
		}

		@Override
		public ClassKey createCopy() {
			// Returns a modifiable copy built by the delegate, not another wrapper.
			return delegate.createCopy();
		}

		@Override
		public <T> T get(final AttributeModel attribute, final int pos) {
			return delegate.get(attribute, pos);
		}

		@Override
		public void setAttribute(final AttributeModel keyAttribute, final Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeValues(final ClassKey key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getStringValue(final int pos) {
			return delegate.getStringValue(pos);
		}

		/**
		 * Overridden to throw at once, instead of reaching clear() through the base
		 * implementation.
		 */
		@Override
		public ClassKey set(final ClassKey key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey setFrom(final Object bean) throws DataException {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey setFrom(final Collection<? extends Object> beans) throws DataException {
			throw new UnsupportedOperationException();
		}

		@Override
		public ClassKey setFromString(final String value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void writeToBean(final Object bean) throws DataException {
			delegate.writeToBean(bean);
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

		@Override
		public <T> T get() {
			return delegate.get();
		}

		@Override
		public String getStringValue() {
			return delegate.getStringValue();
		}

		@Override
		public ClassKey getKeyAt(final int pos) {
			// The delegate builds a new key through of(), so the result is modifiable.
			return delegate.getKeyAt(pos);
		}

		@Override
		public <T> T get(final AttributeModel attribute) {
			return delegate.get(attribute);
		}

		@Override
		public Object[] getValues(final AttributeModel attribute) {
			return delegate.getValues(attribute);
		}
	}
}
