package com.cyderex.data.hibernate.query;

import com.google.common.base.Joiner;
import com.cyderex.commons.base.Strings2;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted path built from tokens; the hash is kept from every token's hash code, in order.
 */
class Path {

	/**
	 * Blank tokens return the path unchanged, which may be null; a null path is only created once
	 * there is something to add.
	 */
	public static Path append(Path path, String tokens, char separator) {
		if (!Strings2.isBlank(tokens)) {
			if (path == null)
				path = new Path();
			int pos = 0;
			int end;
			while ((end = tokens.indexOf(separator, pos)) > 0) {
				String token = tokens.substring(pos, end);
				path.tokens.add(token);
				path.hash = hash(path.hash, token);
				pos = end + 1;
			}
			String token = tokens.substring(pos);
			path.tokens.add(token);
			path.hash = hash(path.hash, token);
		}
		return path;
	}

	public static Path append(Path path, String token) {
		if (!Strings2.isBlank(token)) {
			if (path == null)
				path = new Path();
			path.tokens.add(token);
			path.hash = hash(path.hash, token);
		}
		return path;
	}

	/**
	 * The hash of a path extended by one token. Order counts, so a.b and b.a differ, and a token
	 * repeated does not cancel out; ClassJoiner keys the aliases of path prefixes the same way.
	 */
	static int hash(long pathHash, String token) {
		return (int) (pathHash * 31 + token.hashCode());
	}

	public List<String> getTokens() {
		return tokens;
	}

	/**
	 * Always joins with '.', whatever separator was used on append, so append(null, "a/b", '/')
	 * gives "a.b".
	 */
	public String getValue() {
		return tokens.size() == 1 ? tokens.get(0) : Joiner.on('.').join(tokens);
	}

	public boolean isEmpty() {
		return tokens.isEmpty();
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof Path) {
			if (tokens.equals(((Path) obj).tokens)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return getValue();
	}

	private List<String> tokens = new ArrayList<String>(10);
	private int hash = 0;
}
