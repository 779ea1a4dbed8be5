/*
 * Parses an integer expression string into a tree of Expression nodes and evaluates it against
 * variables from a VariableResolver. parse first rewrites the text with normalizeExpression, then
 * parseRange recursively splits it at the operator findOperatorIndex picks. Subtrees whose
 * operands are all constant are folded into ConstNode while parsing, so only nodes that read
 * variables remain for evaluate. IncDecNode changes state by writing to the resolver's
 * VariableValue.
 */
package app.util;

public abstract class Expression {
	/**
	 * Returns the split index in [start, end), or -1 when no operator sits outside brackets.
	 * Keeping the rightmost match groups equal precedence from the left, so a-b-c splits at the
	 * second '-'. start itself is never tested, so a leading sign stays unary. Precedence, loosest
	 * first, is | ^ & shift add multiply.
	 */
	private static int findOperatorIndex(String exp, int start, int end) {
		int bracket = 0;
		int xorIndex = -1, andIndex = -1, shiftIndex = -1, addIndex = -1, mulIndex = -1;
		for (int i = end - 1; i > start; --i) {
			char ch = exp.charAt(i);
			switch (ch) {
			case '&':
				if (bracket == 0 && andIndex < 0) andIndex = i;
				break;
			case '|':
				if (bracket == 0) return i;
				break;
			case '^':
				if (bracket == 0 && xorIndex < 0) xorIndex = i;
				break;
			case '@':
			case '#':
				if (bracket == 0 && shiftIndex < 0) shiftIndex = i;
				break;
			case '+':
			case '-':
				if (bracket == 0 && addIndex < 0) {
					// A '+' or '-' right after another operator is unary
					final String operators = "|^&<>+-*/%@#\"';,";
					if (operators.indexOf(exp.charAt(i - 1)) < 0) addIndex = i;
				}
				break;
			case '*':
			case '/':
			case '%':
				if (bracket == 0 && mulIndex < 0) mulIndex = i;
				break;
			// Scanning backwards, ')' opens a level and '(' closes it; a negative depth means a
			// '(' has no matching ')' to its right.
			case '(': --bracket; break;
			case ')': ++bracket; break;
			}
			if (bracket < 0) throw new RuntimeException("Invalid expression.");
		}
		// start was not scanned, so a '(' there must balance one leftover level, as in (a+b),
		// which ends the scan at depth 1.
		if (((exp.charAt(start) == '(') ? (bracket - 1) : bracket) != 0) throw new RuntimeException("Invalid expression.");
		return (xorIndex > 0) ? xorIndex : ((andIndex > 0) ? andIndex : ((shiftIndex > 0) ? shiftIndex : ((addIndex > 0) ? addIndex : mulIndex)));
	}

	public static Expression parse(String exp) {
		if ((exp == null) || (exp.length() == 0)) throw new RuntimeException("Empty expression.");
		exp = normalizeExpression(exp);
		return parseRange(exp, 0, exp.length());
	}

	/**
	 * With no splitting operator, the range is a bracketed group, a unary prefix, an inc/dec
	 * marker, a literal or a name. For 2*3+x it splits at '+', the left side folds to
	 * ConstNode(6), and the result is BinaryOp(6 + x).
	 */
	private static Expression parseRange(String exp, int start, int end) {
		int index = findOperatorIndex(exp, start, end);
		if (index == -1) {
			char firstChar = exp.charAt(start);
			switch (firstChar) {
			case '(':
				int lastPos = end - 1;
				char lastChar = exp.charAt(lastPos);
				if (lastChar == ')') return parseRange(exp, start + 1, lastPos);
				break;
			// A leading sign reaches here only when no binary operator lies outside brackets, so
			// -a*b splits at '*' first and the sign applies to a alone.
			case '+':  // Positive
				return parseRange(exp, start + 1, end);
			case '-':  // Negative
				Expression negate = parseRange(exp, start + 1, end);
				Integer negValue = negate.evaluateConstant();
				return (negValue != null) ? new ConstNode(-negValue) : new NegateNode(negate);
			case '~':  // Flip bits
				Expression flip = parseRange(exp, start + 1, end);
				Integer flipValue = flip.evaluateConstant();
				return (flipValue != null) ? new ConstNode(~flipValue) : new BitwiseNotNode(flip);
			case '\'':  // Post incrementing
			case '"':   // Pre incrementing
				char chx = exp.charAt(start + 1);
				// The marker must precede an identifier start, so ++5 throws; the node keeps the
				// marker to tell pre from post.
				if (((chx < 'a') || (chx > 'z'))
						&& ((chx < 'A') || (chx > 'Z'))
						&& (chx != '_') && (chx != '$')) throw new RuntimeException("Invalid expression.");
				return new IncDecNode(exp.substring(start + 1, end), firstChar);
			case ';':  // Pre decrementing
			case ',':  // Post decrementing
				char ch = exp.charAt(start + 1);
				if (((ch < 'a') || (ch > 'z'))
						&& ((ch < 'A') || (ch > 'Z'))
						&& (ch != '_') && (ch != '$')) throw new RuntimeException("Invalid expression.");
				return new IncDecNode(exp.substring(start + 1, end), firstChar);
			}
			// Any other leading character is read as a decimal literal; Integer.parseInt throws
			// NumberFormatException for text such as 1a.
			if ((((firstChar < 'a') || (firstChar > 'z'))
					&& ((firstChar < 'A') || (firstChar > 'Z'))
					&& (firstChar != '_') && (firstChar != '$'))) return new ConstNode(Integer.parseInt(exp.substring(start, end)));
			return new VariableNode(exp.substring(start, end));
		}
		Expression left = parseRange(exp, start, index);
		char ch = exp.charAt(index);
		Expression right = parseRange(exp, index + 1, end);
		Expression node = new BinaryOp(left, ch, right);
		// Folding applies the operator while parsing, so a constant 1/0 throws ArithmeticException
		// from parse, not evaluate.
		Integer value = node.evaluateConstant();
		return (value != null) ? new ConstNode(value) : node;
	}

	/**
	 * Drops spaces and turns the two-character operators ++, --, << and >> into one-character
	 * markers. identStart is the output position where the current identifier began, and isIncDec
	 * rejects a second ++ or -- on one operand. Example: i++ + 1 becomes 'i+1.
	 */
	private static String normalizeExpression(String expr) {
		int exprLen = expr.length();
		StringBuilder sb = new StringBuilder(exprLen);
		boolean isIncDec = false;
		int identStart = -1;
		for (int i = 0; i < exprLen; ++i) {
			char ch = expr.charAt(i);
			switch (ch) {
			case ' ':
				continue;
			case '+':
				if (expr.charAt(i + 1) == '+') {
					if (isIncDec) throw new RuntimeException("Invalid expression.");
					// With no identifier open, ++ precedes its operand and its marker is appended;
					// otherwise the marker is inserted where the identifier began, so both forms
					// end up as prefixes.
					if (identStart < 0) {  // (++i)
						sb.append((char)34);  // Literal '"': Pre increment
					} else {  // (i++)
						sb.insert(identStart, (char)39);  // Literal '\'': Post increment
					}
					isIncDec = true;
					++i;
					continue;
				}
				identStart = -1;
				isIncDec = false;
				break;
			case '-':
				if (expr.charAt(i + 1) == '-') {
					if (isIncDec) throw new RuntimeException("Invalid expression.");
					if (identStart >= 0) {  // (i--)
						sb.insert(identStart, (char)44);  // Literal ',': Post decrement
					} else {  // (--i)
						sb.append((char)59);  // Literal ';': Pre decrement
					}
					isIncDec = true;
					++i;
					continue;
				}
				identStart = -1;
				isIncDec = false;
				break;
			case '<':
				char op = expr.charAt(++i);
				if (op != '<') throw new RuntimeException("Invalid expression.");
				identStart = -1;
				ch = (char)64;  // Literal '@': Shift left
				isIncDec = false;
				break;
			case '>':
				op = expr.charAt(++i);
				if (op != '>') throw new RuntimeException("Invalid expression.");
				identStart = -1;
				ch = (char)35;  // Literal '#': Shift right
				isIncDec = false;
				break;
			case '|':  // bit OR
			case '^':  // bit XOR
			case '&':  // bit AND
			case '*':  // Multiply
			case '/':  // Divide
			case '%':  // Mod
				identStart = -1;
				isIncDec = false;
				break;
			default:
				// Only the first letter, _ or $ of a run sets identStart; digits and brackets
				// leave it, and only operators reset it.
				if ((identStart < 0)
						&& (((ch >= 'a') && (ch <= 'z'))
						|| ((ch >= 'A') && (ch <= 'Z'))
						|| (ch == '_') || (ch == '$'))) identStart = sb.length();
			}
			sb.append(ch);
		}
		// Every rewrite drops at least one character, so an unchanged length means nothing was
		// rewritten.
		if (sb.length() != exprLen) return sb.toString();
		return expr;
	}

	public abstract int evaluate(VariableResolver resolver);
	/**
	 * Returns null when the value depends on a variable or changes state; parseRange folds any
	 * subtree that yields a value.
	 */
	public abstract Integer evaluateConstant();

	public interface VariableResolver {
		VariableValue getVariable(String name);
		int getVariableValue(String name);
	}

	private static class BinaryOp extends Expression {
		private final Expression left;
		private final char operator;
		private final Expression right;

		BinaryOp(Expression left, char operator, Expression right) {
			this.left = left;
			this.operator = operator;
			this.right = right;
		}

		/**
		 * Plain Java int arithmetic: overflow wraps, / and % truncate toward zero and throw on a
		 * zero divisor, and shifts use only the low five bits of i2, so 1 << 33 is 2.
		 */
		private int applyOperator(int i1, int i2) {
			switch (operator) {
			case '+':  // plus
				return i1 + i2;
			case '-':  // minus
				return i1 - i2;
			case '*':  // multiplies
				return i1 * i2;
			case '/':  // divide
				return i1 / i2;
			case '%':  // mod
				return i1 % i2;
			case '|':  // bit OR
				return i1 | i2;
			case '^':  // bit XOR
				return i1 ^ i2;
			case '&':  // bit AND
				return i1 & i2;
			case (char)64:  // shift left
				return i1 << i2;
			case (char)35:  // shift right
				return i1 >> i2;
			default:
				throw new RuntimeException("Invalid operator: " + this.operator);
			}
		}

		@Override
		public int evaluate(VariableResolver resolver) {
			// Left runs before right, so in i++ + i the increment is done before the right operand
			// is read.
			return applyOperator(left.evaluate(resolver), right.evaluate(resolver));
		}

		@Override
		public Integer evaluateConstant() {
			Integer left = this.left.evaluateConstant();
			if (left == null) return null;
			Integer right = this.right.evaluateConstant();
			if (right == null) return null;
			return applyOperator(left, right);
		}

		@Override
		public String toString() {
			String op;
			switch (operator) {
			case '@':  // shift left
				op = "<<";
				break;
			case '#':  // shift right
				op = ">>";
				break;
			default:
				op = Character.toString(operator);
				break;
			}
			return '(' + left.toString() + ' ' + op + ' ' + right.toString() + ')';
		}
	}

	private static class BitwiseNotNode extends Expression {
		private final Expression operand;

		BitwiseNotNode(Expression operand) {
			this.operand = operand;
		}

		@Override
		public int evaluate(VariableResolver resolver) {
			return ~operand.evaluate(resolver);
		}

		@Override
		public Integer evaluateConstant() {
			Integer value = operand.evaluateConstant();
			return (value != null) ? (~value) : null;
		}

		@Override
		public String toString() {
			return '~' + operand.toString();
		}
	}

	private static class ConstNode extends Expression {
		private final int value;

		ConstNode(int value) {
			this.value = value;
		}

		@Override
		public int evaluate(VariableResolver resolver) {
			return value;
		}

		@Override
		public Integer evaluateConstant() {
			return value;
		}

		@Override
		public String toString() {
			return Integer.toString(value);
		}
	}

	private static class IncDecNode extends Expression {
		private final String name;
		private final char operator;

		IncDecNode(String name, char operator) {
			this.name = name;
			this.operator = operator;
		}

		@Override
		public int evaluate(VariableResolver resolver) {
			VariableValue v = resolver.getVariable(name);
			if (v == null) throw new RuntimeException("Variable not exists: " + name);
			// Changes the holder's value in place; with value 4, i++ returns 4 and leaves 5, while
			// ++i returns 5.
			switch (operator) {
			case '"':  // Pre increment
				return ++(v.value);
			case ';':  // Pre decrement
				return --(v.value);
			case '\'':  // Post increment
				return (v.value)++;
			case ',':  // Post decrement
				return (v.value)--;
			default:
				throw new RuntimeException("Invalid operator: " + operator);
			}
		}

		@Override
		public Integer evaluateConstant() {
			// Always null so the side effect is never folded away while parsing.
			return null;
		}

		@Override
		public String toString() {
			switch (operator) {
			case '"':  // Pre increment
				return "++" + name;
			case ';':  // Pre decrement
				return "--" + name;
			case '\'':  // Post increment
				return name + "++";
			case ',':  // Post decrement
				return name + "--";
			default:
				throw new RuntimeException("Invalid operator: " + operator);
			}
		}
	}

	private static class NegateNode extends Expression {
		private final Expression operand;

		NegateNode(Expression operand) {
			this.operand = operand;
		}

		@Override
		public int evaluate(VariableResolver resolver) {
			return -operand.evaluate(resolver);
		}

		@Override
		public Integer evaluateConstant() {
			Integer value = operand.evaluateConstant();
			return (value != null) ? (-value) : null;
		}

		@Override
		public String toString() {
			return '-' + operand.toString();
		}
	}

	private static class VariableNode extends Expression {
		private final String name;

		VariableNode(String name) {
			this.name = name;
		}

		@Override
		public int evaluate(VariableResolver resolver) {
			return resolver.getVariableValue(name);
		}

		@Override
		public Integer evaluateConstant() {
			return null;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
