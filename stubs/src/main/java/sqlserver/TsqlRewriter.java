/*
 * Stand-in for Microsoft SQL Server (not the real server), used because SQL Server cannot be had here.
 * Turns the T-SQL text the product sends into statements for H2 (MODE=MSSQLServer): a pure String -> List<String>.
 * Besides H2 SQL the list holds two commands that StandInStatement carries out itself:
 *   EXEC name arg, arg [, @v OUTPUT]      a procedure call (an H2 alias run by reflection); its value goes into @v
 *   IF EXISTS (SELECT 1 WHERE cond) body  a T-SQL if; body is T-SQL again, rewritten when it runs
 * Old outer joins (a.x *= b.y) become LEFT JOIN, update t set ... from o where ... becomes MERGE INTO t USING o.
 * create table t (a int, b int, ) loses the trailing comma that SQL Server accepts.
 * alter table t add a int, b int (several columns without parentheses) becomes alter table t add (a int, b int).
 * declare @v type [= x], @w type becomes SET @v = x, SET @w = NULL (H2 session variables, known to the later statements).
 */
package sqlserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
	private static final Pattern CALL = Pattern.compile("(?is)^\\{\\s*(\\?\\s*=\\s*)?call\\s+([^\\s(}]+)\\s*(?:\\((.*)\\)|(.*?))\\s*\\}$");
	private static final Pattern ALIAS_REF = Pattern.compile("(\\w+)\\s*\\.\\s*[\\w\\[]");
	private static final Pattern NAMED_ARG = Pattern.compile("(?s)^@\\w+\\s*=\\s*");
	private static final Pattern OUTPUT_ARG = Pattern.compile("(?is).*\\s(output|out)$");
	private static final Pattern CREATE_COMMA = Pattern.compile("(?is)^(\\s*create\\s+table\\s.*),\\s*\\)\\s*$");
	private static final Pattern DECLARE_VAR = Pattern.compile("(?is)^\\s*(@\\w+)[^=]*(?:=(.*))?$");
	private static final Pattern ALTER_ADD = Pattern.compile("(?is)^(\\s*alter\\s+table\\s+\\S+\\s+add)\\s+(?!\\(|column\\b|constraint\\b)(.*,.*?)\\s*$");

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
			if (firstWord(piece, 0).equals("declare")) {
				out.addAll(declare(piece));
				continue;
			}
			String s = rewriteStatement(piece);
			if (s != null) out.add(s.startsWith("EXEC ") || s.startsWith("IF ") ? s : emptyStrings(s));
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
				return dataLength(convertStyles(tempTables(selectInto(outerJoins(insertInto(joinedFrom(ALTER_ADD.matcher(CREATE_COMMA.matcher(s).replaceFirst("$1)")).replaceFirst("$1 ($2)"))))))));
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

	/** declare @v type [= x], @w type -> SET @v = x, SET @w = NULL (the types are dropped). */
	static List<String> declare(String s) {
		List<String> out = new ArrayList<>();
		for (String v : splitTopLevel(s.substring(s.toLowerCase().indexOf("declare") + 7))) {
			Matcher m = DECLARE_VAR.matcher(v);
			if (m.matches()) out.add("SET " + m.group(1) + " = " + (m.group(2) != null ? m.group(2).trim() : "NULL"));
		}
		return out;
	}

	// ---- 2. insert without into ----

	static String insertInto(String s) {
		return INSERT.matcher(s).replaceFirst("$1 into ");
	}

	/**
	 * update t set a = x from u where c -> update t set a = (SELECT x FROM u WHERE c) WHERE EXISTS (SELECT 1 FROM u WHERE c);
	 * delete [from] t from u where c -> DELETE FROM t WHERE EXISTS (SELECT 1 FROM u WHERE c).
	 * The condition names t by its table name, and gives one row of u for a row of t.
	 */
	static String joinedFrom(String s) {
		String kind = firstWord(s, 0);
		if (!kind.equals("update") && !kind.equals("delete")) return s;
		Lexer lx = new Lexer(s);
		int head = -1, from = -1;  // where the target starts (delete) or "set" starts (update); the joined from
		while (lx.next() && from < 0) {
			if (!lx.topWord()) continue;
			String w = lx.word().toLowerCase();
			if (head < 0) {
				if (kind.equals("update") && w.equals("set")) head = lx.start;
				else if (kind.equals("delete") && !w.equals("delete")) head = w.equals("from") ? lx.end : lx.start;
			} else if (w.equals("from")) {
				from = lx.start;
			}
		}
		if (from < 0) return s;
		String joined = s.substring(from);
		if (kind.equals("delete")) return "DELETE FROM " + s.substring(head, from) + " WHERE EXISTS (SELECT 1 " + joined + ")";
		List<String> sets = new ArrayList<>();
		for (String a : splitTopLevel(s.substring(head + 3, from))) {
			int eq = a.indexOf('=');
			sets.add(a.substring(0, eq + 1) + " (SELECT " + a.substring(eq + 1).trim() + " " + joined + ")");
		}
		return s.substring(0, head) + "SET " + String.join(",", sets) + " WHERE EXISTS (SELECT 1 " + joined + ")";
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

	/** datalength(x) -> OCTET_LENGTH(x) (the size in bytes; H2 has no DATALENGTH). */
	static String dataLength(String s) {
		Lexer lx = new Lexer(s);
		while (lx.next()) {
			if (lx.kind != 'w' || !lx.word().equalsIgnoreCase("datalength")) continue;
			int open = skipSpaces(s, lx.end);
			if (open >= s.length() || s.charAt(open) != '(') continue;
			return s.substring(0, lx.start) + "OCTET_LENGTH" + dataLength(s.substring(lx.end));
		}
		return s;
	}

	// ---- 5. procedures ----

	/** exec[ute] [dbo.]name [@p =] arg, ..., @v output -> EXEC name arg, ..., @v OUTPUT. */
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
			if (arg.isEmpty()) continue;
			if (OUTPUT_ARG.matcher(arg).matches() && arg.startsWith("@")) arg = arg.split("\\s+")[0] + " OUTPUT";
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
		String args = m.group(3) != null ? m.group(3) : m.group(4);  // {call name 'a', 'b'} without parentheses too
		if (args != null && !args.isBlank()) b.append(sep).append(String.join(", ", trimAll(splitTopLevel(args))));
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

	// ---- 8. old outer joins ----

	/**
	 * select ... from a x, b y where x.c *= y.c and y.d = 'v' and ... -> from a x LEFT JOIN b y ON x.c = y.c AND y.d = 'v'
	 * where ...: as in SQL Server, the conditions that name only the inner table go into the join.
	 */
	static String outerJoins(String s) {
		if (!firstWord(s, 0).equals("select") || !s.contains("*=")) return s;
		Lexer lx = new Lexer(s);
		int from = -1, where = -1, whereEnd = s.length();
		while (lx.next()) {
			if (!lx.topWord()) continue;
			String w = lx.word().toLowerCase();
			if (w.equals("from") && from < 0) from = lx.end;
			else if (w.equals("where") && from >= 0 && where < 0) where = lx.start;
			else if (where >= 0 && Set.of("group", "order", "having", "union").contains(w)) {
				whereEnd = lx.start;
				break;
			}
		}
		if (from < 0 || where < 0) return s;
		List<String> conds = new ArrayList<>();
		String whereText = s.substring(where + 5, whereEnd);
		Lexer cl = new Lexer(whereText);
		int at = 0;
		while (cl.next()) {
			if (!cl.topWord()) continue;
			if (cl.word().equalsIgnoreCase("or") || cl.word().equalsIgnoreCase("between")) return s;
			if (cl.word().equalsIgnoreCase("and")) {
				conds.add(whereText.substring(at, cl.start).trim());
				at = cl.end;
			}
		}
		conds.add(whereText.substring(at).trim());
		Map<String, List<String>> on = new LinkedHashMap<>();  // inner alias -> its join conditions
		for (String c : conds) {
			if (!c.contains("*=")) continue;
			c = c.replace("*=", "=");
			Set<String> inner = aliases(c.substring(c.indexOf('=') + 1));
			if (inner.size() != 1) return s;
			on.computeIfAbsent(inner.iterator().next(), k -> new ArrayList<>()).add(c);
		}
		List<String> rest = new ArrayList<>();
		for (String c : conds) {
			if (c.contains("*=")) continue;
			Set<String> refs = aliases(c);
			if (refs.size() == 1 && on.containsKey(refs.iterator().next())) on.get(refs.iterator().next()).add(c);
			else rest.add(c);
		}
		List<String> tables = trimAll(splitTopLevel(s.substring(from, where)));
		StringBuilder b = new StringBuilder(s.substring(0, from)).append(' ');
		String sep = "";
		for (String t : tables) {
			if (on.containsKey(tableAlias(t))) continue;
			b.append(sep).append(t);
			sep = " CROSS JOIN ";
		}
		for (String t : tables) {
			if (on.containsKey(tableAlias(t))) b.append(" LEFT JOIN ").append(t).append(" ON ").append(String.join(" AND ", on.get(tableAlias(t))));
		}
		if (!rest.isEmpty()) b.append(" WHERE ").append(String.join(" AND ", rest));
		return b.append(' ').append(s.substring(whereEnd)).toString();
	}

	/** The lower-case table aliases (or names) that qualify columns in a condition, quotes left out. */
	private static Set<String> aliases(String cond) {
		Set<String> out = new LinkedHashSet<>();
		Matcher m = ALIAS_REF.matcher(cond.replaceAll("'(?:[^']|'')*'", "''"));
		while (m.find()) out.add(m.group(1).toLowerCase());
		return out;
	}

	/** The alias of a from item "table [as] alias", else the table name, lower case. */
	private static String tableAlias(String item) {
		String[] words = item.trim().split("\\s+");
		return procName(words[words.length - 1]).toLowerCase();
	}

	// ---- 9. empty string literals ----

	/** '' -> CAST('' AS VARCHAR_IGNORECASE): H2 (IGNORECASE) cannot re-read its own VARCHAR_IGNORECASE(0) in a derived table.
	 *  A column's default '' stays: cast, it would break the table's next alter table (H2 re-reads its own definition). */
	static String emptyStrings(String s) {
		StringBuilder b = new StringBuilder();
		int n = s.length(), from = 0;
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '[') {
				int j = s.indexOf(c == '[' ? ']' : c, i + 1);
				i = j < 0 ? n : j;
			} else if (c == '\'') {
				int j = i + 1;
				while (j < n && !(s.charAt(j) == '\'' && (j + 1 >= n || s.charAt(j + 1) != '\''))) j += s.charAt(j) == '\'' ? 2 : 1;
				if (j == i + 1 && !s.substring(0, i).stripTrailing().toLowerCase().matches("(?s).*\\bdefault")) {  // not a column default
					int k = i > 0 && (s.charAt(i - 1) == 'N' || s.charAt(i - 1) == 'n') && (i < 2 || !isWordChar(s.charAt(i - 2))) ? i - 1 : i;
					b.append(s, from, k).append("CAST('' AS VARCHAR_IGNORECASE)");
					from = j + 1;
				}
				i = j;
			}
		}
		return b.append(s.substring(Math.min(from, n))).toString();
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
