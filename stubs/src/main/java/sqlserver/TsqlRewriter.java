/*
 * Stand-in for Microsoft SQL Server (not the real server), used because SQL Server cannot be had here.
 * Turns the T-SQL text the product sends into statements for H2 (MODE=MSSQLServer): a pure String -> List<String>.
 * Besides H2 SQL the list holds two commands that StandInStatement carries out itself:
 *   EXEC name arg, arg                    a procedure call (an H2 alias run by reflection)
 *   IF EXISTS (SELECT 1 WHERE cond) body  a T-SQL if; body is T-SQL again, rewritten when it runs
 */
package sqlserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TsqlRewriter {

	/** Keywords that start a statement of a batch. */
	static final Set<String> STARTERS = Set.of("insert", "update", "delete", "select", "create", "drop", "alter",
			"truncate", "exec", "execute", "declare", "if", "set", "begin", "commit", "rollback", "backup");

	/** SET options that are statements of their own (and no-ops here). */
	static final Set<String> SET_OPTIONS = Set.of("nocount", "ansi_nulls", "ansi_warnings", "ansi_padding",
			"quoted_identifier", "xact_abort", "arithabort", "concat_null_yields_null");

	/** CONVERT styles for date/time values, as java.time patterns. */
	static final Map<Integer, String> DATE_STYLES = Map.of(
			120, "yyyy-MM-dd HH:mm:ss", 20, "yyyy-MM-dd HH:mm:ss",
			121, "yyyy-MM-dd HH:mm:ss.SSS", 21, "yyyy-MM-dd HH:mm:ss.SSS",
			23, "yyyy-MM-dd", 102, "yyyy.MM.dd", 111, "yyyy/MM/dd", 112, "yyyyMMdd");

	private static final Pattern INSERT = Pattern.compile("(?is)^(\\s*insert)\\s+(?!into\\b)");
	private static final Pattern IDENTITY = Pattern.compile("(?i)\\bidentity\\s*\\(\\s*\\w+\\s*(?:,\\s*-?\\d+\\s*,\\s*-?\\d+\\s*)?\\)\\s*(?:as\\s+)?");
	private static final Pattern CREATE_TEMP = Pattern.compile("(?is)^\\s*create\\s+table\\s+(?=#)");
	private static final Pattern DROP_TEMP = Pattern.compile("(?is)^\\s*drop\\s+table\\s+(?=#)");
	private static final Pattern CHAR_TYPE = Pattern.compile("(?is)n?(?:var)?char\\s*(?:\\(\\s*(\\d+|max)\\s*\\))?");
	private static final Pattern BACKUP = Pattern.compile("(?is)^\\s*backup\\s+database\\s+\\S+\\s+to\\s+disk\\s*=\\s*N?('(?:[^']|'')*').*");
	private static final Pattern TRAN = Pattern.compile("(?is)^\\s*(begin|commit|rollback)\\s+tran(?:saction)?\\b.*");
	private static final Pattern BLOCK = Pattern.compile("(?is)^begin\\b(?!\\s+tran)(.*)\\bend\\s*$");
	private static final Pattern CALL = Pattern.compile("(?is)^\\{\\s*(\\?\\s*=\\s*)?call\\s+([^\\s(}]+)\\s*(?:\\((.*)\\))?\\s*\\}$");
	private static final Pattern NAMED_ARG = Pattern.compile("(?s)^@\\w+\\s*=\\s*");
	private static final Pattern OUTER_JOIN = Pattern.compile("([\\w.]+)\\s*\\*=\\s*(\\w+)\\.(\\w+)");
	private static final Pattern OUTPUT_ARG = Pattern.compile("(?is).*\\s(output|out)$");

	private TsqlRewriter() {
	}

	/** The statements to run for one text sent by the product, in order. */
	public static List<String> rewrite(String sql) {
		List<String> out = new ArrayList<>();
		String text = sql.trim();
		if (text.startsWith("{")) {
			out.add(callEscape(text));
			return out;
		}
		for (String piece : split(text)) {
			String s = rewriteStatement(piece);
			if (s != null) out.add(s);
		}
		return out;
	}

	/** One statement of a batch, rewritten; null when there is nothing to run. */
	static String rewriteStatement(String s) {
		switch (firstWord(s, 0)) {
			case "set":
				return SET_OPTIONS.contains(firstWord(s, s.toLowerCase().indexOf("set") + 3)) ? null : s;
			case "if":
				return ifStatement(s);
			case "exec":
			case "execute":
				return exec(s);
			case "backup":
				return backup(s);
			case "begin":
			case "commit":
			case "rollback":
				return transaction(s);
			default:
				return convertStyles(tempTables(selectInto(outerJoins(insertInto(s)))));
		}
	}

	// ---- 1. batches ----

	/** Splits a batch into statements: at ';' and before a keyword that starts a new statement. */
	static List<String> split(String sql) {
		List<String> out = new ArrayList<>();
		Batch batch = new Batch();
		Lexer lx = new Lexer(sql);
		int from = 0;
		while (lx.next()) {
			if (lx.kind == ';' && lx.depth == 0) {
				add(out, sql.substring(from, lx.start));
				from = lx.end;
				batch = new Batch();
			} else if (lx.topWord()) {
				String w = lx.word().toLowerCase();
				if (batch.cut(w, firstWord(sql, lx.end))) {
					add(out, sql.substring(from, lx.start));
					from = lx.start;
				}
			}
		}
		add(out, sql.substring(from));
		return out;
	}

	private static void add(List<String> out, String s) {
		if (!s.isBlank()) out.add(s.trim());
	}

	/** The state of the statement being read while splitting. */
	private static final class Batch {
		String kind;          // first keyword of the statement, null before it
		String prev = "";     // previous top-level word
		boolean ifCond;       // in the condition of an if: the next statement keyword is its body
		boolean insertOpen;   // an insert that still waits for its values / select
		int block;            // begin ... end depth of a block

		/** Reads the top-level word w (next: the word after it); true if a new statement starts at w. */
		boolean cut(String w, String next) {
			boolean cut = false;
			if (block > 0) {
				if (w.equals("case") || w.equals("begin") && !isTran(next)) block++;
				else if (w.equals("end")) block--;
			} else if (STARTERS.contains(w) && (kind == null || ifCond)) {
				start(w, next);
			} else if (STARTERS.contains(w) && splits(w, next)) {
				cut = true;
				start(w, next);
			} else if (insertOpen && (w.equals("values") || w.equals("select") || w.equals("default") || w.startsWith("exec"))) {
				insertOpen = false;
			}
			prev = w;
			return cut;
		}

		private void start(String w, String next) {
			kind = w;
			ifCond = w.equals("if");
			insertOpen = w.equals("insert");
			block = w.equals("begin") && !isTran(next) ? 1 : 0;
		}

		private boolean splits(String w, String next) {
			switch (w) {
				case "select":
					return !(insertOpen || Set.of("union", "all", "except", "intersect", "as").contains(prev));
				case "exec":
				case "execute":
					return !insertOpen;
				case "update":
				case "delete":
				case "commit":
				case "rollback":
					return !prev.equals("on") && !prev.equals("for");
				case "set":
					return !kind.equals("update") && (SET_OPTIONS.contains(next) || next.startsWith("@"));
				case "drop":
				case "alter":
					return !next.equals("column") && !next.equals("constraint");
				case "if":  // not in create table if not exists, drop view if exists ...
					return !Set.of("table", "view", "index", "alias", "schema", "sequence", "trigger", "procedure",
							"function", "constraint", "column", "domain", "synonym").contains(prev);
				default:
					return true;
			}
		}

		private static boolean isTran(String w) {
			return w.equals("tran") || w.equals("transaction");
		}
	}

	// ---- 2. insert without into ----

	static String insertInto(String s) {
		return INSERT.matcher(s).replaceFirst("$1 into ");
	}

	// ---- 4. select ... into, #temp tables ----

	/** select cols into t from ... -> CREATE [LOCAL TEMPORARY] TABLE t AS SELECT cols from ... */
	static String selectInto(String s) {
		if (!firstWord(s, 0).equals("select")) return s;
		Lexer lx = new Lexer(s);
		lx.next();
		int selectEnd = lx.end;
		String w = "";
		while (!w.equals("into") && lx.next()) {
			if (!lx.topWord()) continue;
			w = lx.word().toLowerCase();
			if (w.equals("from") || w.equals("union")) return s;
		}
		if (!w.equals("into")) return s;
		int t = skipSpaces(s, lx.end);
		int tEnd = t;
		while (tEnd < s.length() && !Character.isWhitespace(s.charAt(tEnd)) && s.charAt(tEnd) != '(') tEnd++;
		String target = s.substring(t, tEnd);
		String cols = IDENTITY.matcher(s.substring(selectEnd, lx.start)).replaceAll("ROW_NUMBER() OVER () AS ");
		return "CREATE " + (target.startsWith("#") ? "LOCAL TEMPORARY " : "") + "TABLE " + target
				+ " AS SELECT" + cols + s.substring(tEnd);
	}

	/** SQL Server's old outer join: from A a, B b where x *= b.y -> from A a LEFT JOIN B b ON x = b.y where 1=1. */
	static String outerJoins(String s) {
		if (!s.contains("*=") || !firstWord(s, 0).equals("select")) return s;
		Lexer lx = new Lexer(s);
		int from = -1, where = -1;
		while (where < 0 && lx.next()) {
			if (!lx.topWord()) continue;
			String w = lx.word().toLowerCase();
			if (w.equals("from") && from < 0) from = lx.end;
			else if (w.equals("where") && from >= 0) where = lx.start;
		}
		if (where < 0) return s;
		Map<String, String> on = new LinkedHashMap<>();
		Matcher m = OUTER_JOIN.matcher(s.substring(where));
		StringBuffer cond = new StringBuffer();
		while (m.find()) {
			on.merge(m.group(2).toLowerCase(), m.group(1) + " = " + m.group(2) + "." + m.group(3), (a, b) -> a + " AND " + b);
			m.appendReplacement(cond, "1=1");
		}
		m.appendTail(cond);
		StringBuilder tables = new StringBuilder(), joins = new StringBuilder();
		for (String t : trimAll(splitTopLevel(s.substring(from, where)))) {
			String[] parts = t.split("\\s+");
			if (on.containsKey(parts[parts.length - 1].toLowerCase())) {
				joins.append(" LEFT JOIN ").append(t).append(" ON ").append(on.get(parts[parts.length - 1].toLowerCase()));
			} else {
				tables.append(tables.length() == 0 ? " " : " CROSS JOIN ").append(t);
			}
		}
		return s.substring(0, from) + tables + joins + " " + cond;
	}

	/** create/drop table #t, then every #t / ##t -> tmp_t. */
	static String tempTables(String s) {
		s = CREATE_TEMP.matcher(s).replaceFirst("CREATE LOCAL TEMPORARY TABLE ");
		s = DROP_TEMP.matcher(s).replaceFirst("DROP TABLE IF EXISTS ");
		StringBuilder b = new StringBuilder();
		Lexer lx = new Lexer(s);
		int from = 0;
		while (lx.next()) {
			if (lx.kind == 'w' && s.charAt(lx.start) == '#') {
				b.append(s, from, lx.start).append(tempName(lx.word()));
				from = lx.end;
			}
		}
		return b.append(s.substring(from)).toString();
	}

	/** The H2 name of a temp table: #t and ##t -> tmp_t. */
	static String tempName(String name) {
		return "tmp_" + name.replaceFirst("^#+", "");
	}

	// ---- 3. convert with a style ----

	/** convert(varchar(n), x, style) -> LEFT(sqlserver_convert(x, style), n); other styles are dropped. */
	static String convertStyles(String s) {
		Lexer lx = new Lexer(s);
		while (lx.next()) {
			if (lx.kind != 'w' || !lx.word().equalsIgnoreCase("convert")) continue;
			int open = skipSpaces(s, lx.end);
			if (open >= s.length() || s.charAt(open) != '(') continue;
			int close = matchParen(s, open);
			if (close < 0) return s;
			List<String> args = splitTopLevel(s.substring(open + 1, close));
			if (args.size() != 3) continue;
			return s.substring(0, lx.start) + convertCall(args) + convertStyles(s.substring(close + 1));
		}
		return s;
	}

	private static String convertCall(List<String> args) {
		String type = args.get(0).trim();
		String value = convertStyles(args.get(1)).trim();
		String style = args.get(2).trim();
		Matcher m = CHAR_TYPE.matcher(type);
		if (m.matches() && style.matches("\\d+") && DATE_STYLES.containsKey(Integer.valueOf(style))) {
			String f = "sqlserver_convert(" + value + ", " + Integer.valueOf(style) + ")";
			return m.group(1) != null && !m.group(1).equalsIgnoreCase("max") ? "LEFT(" + f + ", " + m.group(1) + ")" : f;
		}
		return "CONVERT(" + type + ", " + value + ")";
	}

	// ---- 5. procedures ----

	/** exec[ute] [dbo.]name [@p =] arg, ... -> EXEC name arg, ... (OUTPUT variables dropped). */
	static String exec(String s) {
		int at = s.toLowerCase().indexOf("exec") + 4;
		while (at < s.length() && Character.isLetter(s.charAt(at))) at++;  // "ute" of execute
		at = skipSpaces(s, at);
		int end = at;
		while (end < s.length() && !Character.isWhitespace(s.charAt(end))) end++;
		StringBuilder b = new StringBuilder("EXEC ").append(procName(s.substring(at, end)));
		String sep = " ";
		for (String arg : splitTopLevel(s.substring(end))) {
			arg = NAMED_ARG.matcher(arg.trim()).replaceFirst("");
			if (arg.isEmpty() || OUTPUT_ARG.matcher(arg).matches() && arg.startsWith("@")) continue;
			b.append(sep).append(arg);
			sep = ", ";
		}
		return b.toString();
	}

	/** {call name(?, ?)} and {? = call name(?)} -> EXEC name ?, ? (the return value is the first ?). */
	static String callEscape(String s) {
		Matcher m = CALL.matcher(s);
		if (!m.matches()) return s;
		StringBuilder b = new StringBuilder("EXEC ").append(procName(m.group(2)));
		String sep = " ";
		if (m.group(1) != null) {
			b.append(" ?");
			sep = ", ";
		}
		if (m.group(3) != null && !m.group(3).isBlank()) b.append(sep).append(String.join(", ", trimAll(splitTopLevel(m.group(3)))));
		return b.toString();
	}

	/** [dbo].[name] -> name */
	static String procName(String name) {
		name = name.replace("[", "").replace("]", "");
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** The parts of an EXEC command: the procedure name, then the arguments as written. */
	static List<String> execParts(String exec) {
		String rest = exec.substring(5).trim();
		int end = 0;
		while (end < rest.length() && !Character.isWhitespace(rest.charAt(end))) end++;
		List<String> parts = new ArrayList<>();
		parts.add(rest.substring(0, end));
		if (end < rest.length()) parts.addAll(trimAll(splitTopLevel(rest.substring(end))));
		return parts;
	}

	/** The value of a literal argument: 'text' and N'text' unquoted, null for NULL and @variables. */
	static String literal(String arg) {
		if (arg.equalsIgnoreCase("null") || arg.startsWith("@")) return null;
		if (arg.matches("(?s)[nN]?'.*'")) return arg.substring(arg.indexOf('\'') + 1, arg.length() - 1).replace("''", "'");
		return arg;
	}

	// ---- 6. if ----

	/** if <cond> <statement> -> IF EXISTS (SELECT 1 WHERE <cond>) <statement>; begin ... end is unwrapped. */
	static String ifStatement(String s) {
		Lexer lx = new Lexer(s);
		lx.next();
		int condStart = lx.end;
		boolean body = false;
		while (!body && lx.next()) {
			body = lx.topWord() && STARTERS.contains(lx.word().toLowerCase());
		}
		if (!body) return s;
		String cond = convertStyles(tempTables(s.substring(condStart, lx.start).trim()));
		String then = s.substring(lx.start).trim();
		Matcher m = BLOCK.matcher(then);
		if (m.matches()) then = m.group(1).trim();
		return "IF EXISTS (SELECT 1 WHERE " + cond + ") " + then;
	}

	// ---- 7. backup, transactions ----

	/** backup database x to disk = 'file' [with ...] -> BACKUP TO 'file' */
	static String backup(String s) {
		Matcher m = BACKUP.matcher(s);
		return m.matches() ? "BACKUP TO " + m.group(1) : s;
	}

	/** begin/commit/rollback tran[saction] [name] -> H2's BEGIN TRANSACTION / COMMIT / ROLLBACK. */
	static String transaction(String s) {
		Matcher m = TRAN.matcher(s);
		if (!m.matches()) return s;
		String w = m.group(1).toUpperCase();
		return w.equals("BEGIN") ? "BEGIN TRANSACTION" : w;
	}

	// ---- scanning helpers ----

	/** The lower-case word at or after position from (after white space), "" if none. */
	static String firstWord(String s, int from) {
		int i = skipSpaces(s, from);
		int j = i;
		while (j < s.length() && isWordChar(s.charAt(j))) j++;
		return s.substring(i, j).toLowerCase();
	}

	static int skipSpaces(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		return i;
	}

	/** The index of the ')' that closes the '(' at open, -1 if none. */
	static int matchParen(String s, int open) {
		Lexer lx = new Lexer(s);
		lx.pos = open;
		while (lx.next()) {
			if (lx.kind == ')' && lx.depth == 0) return lx.start;
		}
		return -1;
	}

	/** Splits s at commas outside quotes and parentheses. */
	static List<String> splitTopLevel(String s) {
		List<String> out = new ArrayList<>();
		Lexer lx = new Lexer(s);
		int from = 0;
		while (lx.next()) {
			if (lx.kind == ',' && lx.depth == 0) {
				out.add(s.substring(from, lx.start));
				from = lx.end;
			}
		}
		if (!s.isBlank() || !out.isEmpty()) out.add(s.substring(from));
		return out;
	}

	private static List<String> trimAll(List<String> list) {
		list.replaceAll(String::trim);
		return list;
	}

	static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
	}

	/** Reads the tokens of T-SQL text: words, ';' ',' '(' ')', skipping quotes, [names] and comments. */
	static final class Lexer {
		final String s;
		int pos, depth;      // depth: parentheses open around the token (after it, for '(' and ')')
		int start, end;      // the token just read
		char kind;           // 'w' for a word, else the character
		boolean qualified;   // the word follows a '.'

		Lexer(String s) {
			this.s = s;
		}

		String word() {
			return s.substring(start, end);
		}

		/** A word at top level, not after a '.'. */
		boolean topWord() {
			return kind == 'w' && depth == 0 && !qualified;
		}

		/** Moves to the next token; false at the end. */
		boolean next() {
			int n = s.length();
			while (pos < n) {
				char c = s.charAt(pos);
				if (c == '\'' || c == '"' || c == '[') {
					char close = c == '[' ? ']' : c;
					int i = pos + 1;
					while (i < n && !(s.charAt(i) == close && (i + 1 >= n || s.charAt(i + 1) != close))) {
						i += s.charAt(i) == close ? 2 : 1;  // a doubled quote stays inside
					}
					pos = i + 1;
					continue;
				}
				if (s.startsWith("--", pos) || s.startsWith("/*", pos)) {
					int i = c == '-' ? s.indexOf('\n', pos) : s.indexOf("*/", pos);
					pos = i < 0 ? n : i + (c == '-' ? 1 : 2);
					continue;
				}
				start = pos;
				if (isWordChar(c)) {
					while (pos < n && isWordChar(s.charAt(pos))) pos++;
					end = pos;
					kind = 'w';
					qualified = start > 0 && s.charAt(start - 1) == '.';
					return true;
				}
				end = ++pos;
				kind = c;
				if (c == '(') depth++;
				if (c == ')') depth--;
				if (c == '(' || c == ')' || c == ';' || c == ',') return true;
			}
			return false;
		}
	}
}
