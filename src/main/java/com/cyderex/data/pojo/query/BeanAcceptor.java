/*
 * Predicates that test one bean property against a query value, for filtering beans in memory. The
 * ordering tests share AbstractAcceptor, which passes the bean and each value to a
 * BeanAndValueComparator and lets each subclass choose which comparison sign counts as a match.
 * The string tests compare toString forms, with an option to ignore case, and the null and empty
 * tests ignore both the value and the operator. An array value is tested one element at a time and
 * the results are combined under the given BooleanOperator.
 */
package com.cyderex.data.pojo.query;

import com.cyderex.data.DataException;
import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.BooleanOperator;

import org.apache.commons.beanutils.PropertyUtils;

public interface BeanAcceptor {

	/**
	 * Returns whether the bean matches value, which may be a single object or an Object[] whose
	 * elements are combined with booleanOperator. No implementation here reads querySpace.
	 */
	boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace)
			throws DataException;

	/**
	 * Matches on equality; ignoreCase makes String comparison ignore case.
	 */
	public static class Eq extends AbstractAcceptor {

		public Eq(String property, Type type, boolean ignoreCase) {
			super(property, type, ignoreCase);
		}

		@Override
		public boolean acceptComparatorResult(int value) {
			if (value == 0) {
				return true;
			} else {
				return false;
			}
		}

	}

	public static class Neq extends AbstractAcceptor {

		public Neq(String property, Type type, boolean ignoreCase) {
			super(property, type, ignoreCase);
		}

		public boolean acceptComparatorResult(int value) {
			if (value != 0) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * The ordering tests from here on always respect case. The sign is bean property versus query
	 * value, so Lt matches when the property is smaller: age 30 against value 42 compares negative
	 * and is accepted.
	 */
	public static class Lt extends AbstractAcceptor {
		public Lt(String property, Type type) {
			super(property, type, false);
		}

		public boolean acceptComparatorResult(int value) {
			if (value < 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static class Lteq extends AbstractAcceptor {
		public Lteq(String property, Type type) {
			super(property, type, false);
		}

		public boolean acceptComparatorResult(int value) {
			if (value <= 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static class Gt extends AbstractAcceptor {
		public Gt(String property, Type type) {
			super(property, type, false);
		}

		public boolean acceptComparatorResult(int value) {
			if (value > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static class Gteq extends AbstractAcceptor {
		public Gteq(String property, Type type) {
			super(property, type, false);
		}

		public boolean acceptComparatorResult(int value) {
			if (value >= 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Comparison errors are not caught here, so a RuntimeException from BeanAndValueComparator
	 * reaches whoever calls accept.
	 */
	public static abstract class AbstractAcceptor implements BeanAcceptor {
		protected BeanAndValueComparator comparator;

		public AbstractAcceptor(String property, Type type, boolean ignoreCase) {
			this.comparator = new BeanAndValueComparator(property, type, ignoreCase);
		}

		public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace)
				throws DataException {
			// A null value never matches, whatever the operator, and null entries of an array are
			// skipped, as BeginsWith does.
			if (value == null) {
				return false;
			} else if (value instanceof Object[]) {
				Object[] values = (Object[]) value;
				// AND needs every non-null element to match and at least one to exist, so an empty
				// or all-null array is rejected. Any other operator, null included, is handled as
				// OR.
				if (BooleanOperator.AND == booleanOperator) {
					boolean accepted = false;
					for (int i = 0; i < values.length; i++) {
						if (values[i] == null) {
							continue;
						}
						if (!acceptComparatorResult(comparator.compare(bean, values[i]))) {
							return false;
						}
						accepted = true;
					}
					return accepted;
				} else {
					for (int i = 0; i < values.length; i++) {
						if (values[i] != null && acceptComparatorResult(comparator.compare(bean, values[i]))) {
							return true;
						}
					}
					return false;
				}
			} else {
				return acceptComparatorResult(comparator.compare(bean, value));
			}
		}

		/**
		 * Turns the comparator's result into a match; only its sign matters.
		 */
		public abstract boolean acceptComparatorResult(int value);

	}

	/**
	 * Empty means null or exactly the empty String, so text holding only a space is not empty. Any
	 * failure reading the property, such as an unknown name, gives false, so IsEmpty and
	 * IsNotEmpty both reject such a bean.
	 */
	public static class IsEmpty implements BeanAcceptor {

		private String property;

		public IsEmpty(String property) {
			this.property = property;
		}

		@SuppressWarnings("unused")
		public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace)
				throws DataException {

			try {
				Object propValue = PropertyUtils.getProperty(bean, this.property);
				if (propValue == null || "".equals(propValue)) {
					return true;
				} else {
					return false;
				}
			} catch (Throwable e) {
				return false;
			}
		}

	}

	public static class IsNotEmpty implements BeanAcceptor {

		private String property;

		public IsNotEmpty(String property) {
			this.property = property;
		}

		@SuppressWarnings("unused")
		public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace)
				throws DataException {

			try {
				Object propValue = PropertyUtils.getProperty(bean, this.property);
				if (propValue == null || "".equals(propValue)) {
					return false;
				} else {
					return true;
				}
			} catch (Throwable e) {
				return false;
			}
		}

	}

	/**
	 * As with the empty tests, a property that cannot be read makes both IsNull and IsNotNull
	 * return false rather than throw.
	 */
	public static class IsNull implements BeanAcceptor {

		private String property;

		public IsNull(String property) {
			this.property = property;
		}

		@SuppressWarnings("unused")
		public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace)
				throws DataException {

			try {
				Object propValue = PropertyUtils.getProperty(bean, this.property);
				if (propValue == null) {
					return true;
				} else {
					return false;
				}
			} catch (Throwable e) {
				return false;
			}
		}

	}

	public static class IsNotNull implements BeanAcceptor {

		private String property;

		public IsNotNull(String property) {
			this.property = property;
		}

		@SuppressWarnings("unused")
		public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace)
				throws DataException {

			try {
				Object propValue = PropertyUtils.getProperty(bean, this.property);
				if (propValue == null) {
					return false;
				} else {
					return true;
				}
			} catch (Throwable e) {
				return false;
			}
		}

	}

	/**
	 * Matches on the toString of the property and of each value. A null property or a null value
	 * never matches, and any error gives false.
	 */
	public static class BeginsWith implements BeanAcceptor {

		private boolean ignoreCase;
		private String property;

		public BeginsWith(String property, boolean ignoreCase) {
			this.property = property;
			this.ignoreCase = ignoreCase;
		}

		public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace)
				throws DataException {

			try {
				Object beanValue = PropertyUtils.getProperty(bean, this.property);
				if (beanValue == null) {
					return false;
				}
				String beanValueString = beanValue.toString();

				if (value == null) {
					return false;
				}
				if (value instanceof Object[]) {
					Object[] values = (Object[]) value;
					// OR returns at the first hit and AND at the first miss. With any other
					// operator the loop runs to the end and accepts if some element matched. Null
					// elements are skipped, so an all-null array gives false.
					boolean accept = false;
					for (int i = 0; i < values.length; i++) {
						if (values[i] != null) {
							if (startsWith(beanValueString, values[i].toString())) {
								if (BooleanOperator.OR == booleanOperator) {
									return true;
								} else {
									accept = true;
								}
							} else {
								if (BooleanOperator.AND == booleanOperator) {
									return false;
								}
							}
						}
					}
					return accept;
				} else {
					return startsWith(beanValueString, value.toString());
				}
			} catch (Throwable e) {
				return false;
			}
		}

		/**
		 * Upper-cases both sides to ignore case: "Alice" and "al" become "ALICE" and "AL", which
		 * matches.
		 */
		private boolean startsWith(String s1, String s2) {
			if (this.ignoreCase) {
				return s1.toUpperCase().startsWith(s2.toUpperCase());
			} else {
				return s1.startsWith(s2);
			}
		}

	}

	/**
	 * Same combining rules as BeginsWith, but it tests the end of the text instead of the start.
	 */
	public static class EndsWith implements BeanAcceptor {

		private boolean ignoreCase;
		private String property;

		public EndsWith(String property, boolean ignoreCase) {
			this.property = property;
			this.ignoreCase = ignoreCase;
		}

		public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace)
				throws DataException {

			try {
				Object beanValue = PropertyUtils.getProperty(bean, this.property);
				if (beanValue == null) {
					return false;
				}
				String beanValueString = beanValue.toString();

				if (value == null) {
					return false;
				}
				if (value instanceof Object[]) {
					Object[] values = (Object[]) value;
					boolean accept = false;
					for (int i = 0; i < values.length; i++) {
						if (values[i] != null) {
							if (endsWith(beanValueString, values[i].toString())) {
								if (BooleanOperator.OR == booleanOperator) {
									return true;
								} else {
									accept = true;
								}
							} else {
								if (BooleanOperator.AND == booleanOperator) {
									return false;
								}
							}
						}
					}
					return accept;
				} else {
					return endsWith(beanValueString, value.toString());
				}
			} catch (Throwable e) {
				return false;
			}
		}

		private boolean endsWith(String s1, String s2) {
			if (this.ignoreCase) {
				return s1.toUpperCase().endsWith(s2.toUpperCase());
			} else {
				return s1.endsWith(s2);
			}
		}

	}

	/**
	 * Same combining rules as BeginsWith. An empty value string occurs in any text, so it matches
	 * every non-null property.
	 */
	public static class Contains implements BeanAcceptor {

		private boolean ignoreCase;
		private String property;

		public Contains(String property, boolean ignoreCase) {
			this.property = property;
			this.ignoreCase = ignoreCase;
		}

		public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace)
				throws DataException {

			try {
				Object beanValue = PropertyUtils.getProperty(bean, this.property);
				if (beanValue == null) {
					return false;
				}
				String beanValueString = beanValue.toString();

				if (value == null) {
					return false;
				}
				if (value instanceof Object[]) {
					Object[] values = (Object[]) value;
					boolean accept = false;
					for (int i = 0; i < values.length; i++) {
						if (values[i] != null) {
							if (contains(beanValueString, values[i].toString())) {
								if (BooleanOperator.OR == booleanOperator) {
									return true;
								} else {
									accept = true;
								}
							} else {
								if (BooleanOperator.AND == booleanOperator) {
									return false;
								}
							}
						}
					}
					return accept;
				} else {
					return contains(beanValueString, value.toString());
				}
			} catch (Throwable e) {
				return false;
			}
		}

		/**
		 * indexOf returns -1 only when s2 does not occur in s1.
		 */
		private boolean contains(String s1, String s2) {
			if (this.ignoreCase) {
				if (s1.toUpperCase().indexOf(s2.toUpperCase()) != -1) {
					return true;
				} else {
					return false;
				}
			} else {
				if (s1.indexOf(s2) != -1) {
					return true;
				} else {
					return false;
				}
			}
		}

	}

}
