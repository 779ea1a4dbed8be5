package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.landetro.xedge.R;

import app.Action.CommandAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Execute SHELL commands in background thread.
 */
@SuppressWarnings("unused")
public class ShellRunner {
	/**
	 * Guarded by its own monitor; holds processes started by command tasks that are still running.
	 */
	private static final ArrayList<Process> processes = new ArrayList<>();
	/**
	 * Tasks created before this time are skipped or destroyed instead of run.
	 */
	private static volatile long lastKillTime = 0;

	/**
	 * Execute command in background thread.
	 * @param command Command to execute.
	 * @param context Context.
	 * @param handler Handler for post message.
	 * @param showToast Display result message(Toast).
	 * @param showOutput Display console output.
	 */
	public static void execute(CommandAction command, Context context, Handler handler, boolean showToast, boolean showOutput) {
		if (command == null) {
			DebugLog.logThrowable(new NullPointerException("Command == null"));
			return;
		}
		AsyncExecutor.execute(new CommandTask(command, context, handler, showToast, showOutput));
	}

	/**
	 * Start a new process.
	 * @param shell The shell that executes the commands, must not be null.
	 * @param commands Commands.
	 * @return The new process, or null if commands is empty.
	 * @throws IOException if execute failed.
	 */
	static Process startProcess(String shell, String[] commands) throws IOException {
		// Returns null rather than starting a shell when no command remains after cleaning.
		if ((commands == null) || (commands.length == 0)) return null;
		commands = cleanCommands(commands);
		if (commands.length == 0) return null;
		Process process;
		try {
			process = Runtime.getRuntime().exec(shell);
		} catch (IOException e) {
			// If the shell cannot be started, a single command under the system uid is run
			// directly, split into arguments without any shell.
			if ((commands.length == 1) && "sh".equals(shell) && UserHelper.isSystemUid()) {
				CommandLineParser clp = new CommandLineParser(commands[0]);
				return Runtime.getRuntime().exec(clp.splitAll());
			}
			throw e;
		}
		OutputStream os = process.getOutputStream();
		for (String command : commands) {
			os.write((command + '\n').getBytes(AppUtils.UTF8));
			os.flush();
		}
		// Without the final exit, the shell would wait for more input and waitFor would never
		// return.
		os.write("exit\n".getBytes(AppUtils.UTF8)); // exit if ends.
		os.flush();
		return process;
	}

	/**
	 * Read text stream.
	 * @param is The stream.
	 * @return The string contents of stream.
	 * @throws IOException if error occurred.
	 */
	static String readStream(InputStream is) throws IOException {
		// Joins lines with '\n' and drops the trailing newline; uses the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String str = reader.readLine();
		if (str != null) {
			for (;;) {
				sb.append(str);
				str = reader.readLine();
				if (str == null) break;
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Clean shell commands: trim each command string, removed the empty or '#' commands.
	 * @param commands Commands.
	 * @return New commands array.
	 */
	private static String[] cleanCommands(String[] commands) {
		ArrayList<String> list = new ArrayList<>(commands.length);
		for (String s : commands) {
			if (s == null) continue;
			s = s.trim();
			if ((s.length() <= 0) || (s.charAt(0) == '#')) continue;
			list.add(s);
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Kill all running command tasks.
	 */
	public static void killAll() {
		// Set before taking the lock, so a task that is about to register its process sees the new
		// time and destroys the process itself.
		lastKillTime = SystemClock.uptimeMillis();
		synchronized (processes) {
			if (processes.size() > 0) {
				for (Process p : processes) {
					try {
						p.destroy();
					} catch (Throwable e) {
						DebugLog.logThrowable(e);
					}
				}
				processes.clear();
			}
		}
	}

	/**
	 * Command task.
	 */
	private static class CommandTask implements Runnable {
		private final CommandAction command;
		private final Context context;
		private final Handler handler;
		private final boolean showOutput;
		private final boolean showToast;
		private final long startTime;

		/**
		 * Create a command task.
		 * @param command Command to execute.
		 * @param context Context.
		 * @param handler Handler for post message.
		 * @param showToast Display result message(Toast).
		 * @param showOutput Display console output.
		 */
		CommandTask(CommandAction command, Context context, Handler handler, boolean showToast, boolean showOutput) {
			this.command = command;
			this.context = context;
			this.handler = handler;
			this.showToast = showToast;
			this.showOutput = showOutput;
			this.startTime = SystemClock.uptimeMillis();
		}

		private void showToastMessage(CharSequence msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}

		private void logToUi(@SuppressWarnings("SameParameterValue") String msg) {
		}

		/**
		 * Post a message on UI thread.
		 * @param msg Message to display.
		 */
		void postMessage(CharSequence msg) {
			if ((this.context == null) || (this.handler == null)) return;
			this.handler.post(() -> CommandTask.this.showToastMessage(msg));
		}

		/**
		 * Handle error.<br>
		 * Errors from broken pipes or closed streams are only logged.
		 * @param e The error occurred.
		 */
		void handleError(Throwable e) {
			String m = e.getMessage();

			// These messages arise when a process is killed or its streams close, so they are
			// logged without showing a toast.
			if ((e instanceof IOException)
					&& (m != null)
					&& ((m.contains("EPIPE")) || (m.contains("EBADF")) || (m.contains("Stream closed")))) {
				DebugLog.info(m);
			} else {
				postMessage(m);
				DebugLog.logThrowable(e);
				logToUi("Execution failed: " + command.script + ", " + e.toString());
			}
		}

		/**
		 * Run the task.
		 */
		@Override
		public void run() {
			// Skips tasks that were queued before the last killAll.
			if (startTime < lastKillTime) return;
			Process process;
			try {
				String shell = command.hashPrefix ? "su" : "sh";
				process = startProcess(shell, command.getLines());
				if (process == null) {
					DebugLog.info("Empty shell: " + command.script);
					return;
				}
			} catch (Throwable e) {
				handleError(e);
				return;
			}
			boolean destroyed = false;
			// Rechecked under the lock, because killAll may have run while the process was
			// starting.
			synchronized (processes) {
				if (startTime < lastKillTime) {
					destroyed = true;
				} else {
					processes.add(process);
				}
			}
			if (destroyed) {
				process.destroy();
				return;
			}
			try {
				CharSequence msg;
				// Both output streams are drained while the process runs, so a full pipe cannot
				// block it.
				final String[] errOut = { "" };
				final InputStream es = process.getErrorStream();
				Thread errReader = new Thread(() -> {
					try {
						errOut[0] = readStream(es);
					} catch (IOException e) {
						DebugLog.info(e.toString());
					}
				});
				errReader.start();
				String out = readStream(process.getInputStream());
				int errCode = process.waitFor();
				errReader.join();
				if (errCode != 0) {
					// read error stream
					msg = errOut[0];
					DebugLog.info("Execution failed: " + command.script + ", \n" + msg);
					logToUi("Execution failed: " + command.script + ", " + msg);
					if (context != null) {
						msg = context.getString(R.string.run_command_failed) + " " + msg;
						postMessage(msg);
					}
				} else {
					// read output stream
					msg = out;
					DebugLog.info("Console output: \n" + msg);
					if (showOutput) {
						// When both flags are set, the command label is put before the output.
						if (showToast && (context != null)) msg = command.getLabel(context) + "\n" + msg;
						postMessage(msg);
					} else if (showToast && (context != null)) {
						msg = command.getLabel(context);
						postMessage(msg);
					}
				}
			} catch (Throwable e) {
				handleError(e);
			} finally {
				synchronized (processes) {
					processes.remove(process);
				}
			}
		}
	}

	/**
	 * Command line parser.
	 */
	public static class CommandLineParser {
		private final int length;
		private final String input;
		private int position = 0;

		/**
		 * Create a command line parser.
		 * @param commandLine Command line input.
		 */
		public CommandLineParser(String commandLine) {
			this.input = commandLine;
			this.length = commandLine.length();
		}

		/**
		 * Unescape a given string.
		 * @param start The start of the string to be unescaped.
		 * @param end The end(exclusive) of the string to be unescaped.
		 * @return Unescaped string.
		 */
		private String unescape(int start, int end) {
			// An unknown escape keeps only the character after the backslash, e.g. "\q" gives "q".
			StringBuilder sb = new StringBuilder(end - start);
			boolean backslashed = false;
			while (start < end) {
				char ch = this.input.charAt(start++);
				if (backslashed) {
					backslashed = false;
					switch (ch) {
					case 'n':  // '\n'
						sb.append('\n');
						break;
					case 'r':  // '\r'
						sb.append('\r');
						break;
					case 't':  // '\t'
						sb.append('\t');
						break;
					case 'b':  // '\b';
						sb.append('\b');
						break;
					case 'f':  // '\f';
						sb.append('\f');
						break;
					case '\\':  // backslash
						sb.append('\\');
						break;
					case '\'':  // '
						sb.append('\'');
						break;
					case '\"':  // "
						sb.append('\"');
						break;
					default:
						sb.append(ch);
						break;
					}
					continue;
				}
				if (ch == '\\') {
					backslashed = true;
					continue;
				}
				sb.append(ch);
			}
			return sb.toString();
		}

		/**
		 * Split all token in command line.
		 * @return String array.
		 */
		public String[] splitAll() {
			ArrayList<String> args = new ArrayList<>();
			for (;;) {
				String arg = nextToken();
				if (arg == null) break;
				args.add(arg);
			}
			return args.toArray(new String[args.size()]);
		}

		/**
		 * Return the next token, and advances the input pointer.
		 * @return Token of input command line, or null if no more(skipped white spaces).
		 */
		public String nextToken() {
			// find the first non-whitespace token
			char quote = '\0';
			while (this.position < this.length) {
				quote = this.input.charAt(this.position);
				// Any character at or below space, including control characters, counts as
				// whitespace.
				if (quote > ' ') break;
				++this.position;
			}
			if (this.position >= this.length) return null;
			int first = this.position, last;
			boolean hasEscape = false, backslashed = false;
			if ((quote == '"') || (quote == '\'')) {  // quoted argument
				++this.position;  // skip start quote
				for (; this.position < this.length; ++this.position) {
					char ch = this.input.charAt(this.position);
					if (ch == '\\') {  // allow use of backslash escaping if inside a quoted section (C style escapes)
						// A doubled backslash cancels out, so "\\" before a quote does not escape
						// it.
						backslashed = !backslashed;
						hasEscape = true;
						continue;
					}
					if ((ch == quote) && !backslashed) {
						++this.position;  // skip end quote
						break;
					}
					backslashed = false;
				}
				first = first + 1;  // skip start quote
				// With no closing quote the loop ends at the input end and last drops the final
				// character.
				last = this.position - 1;  // skip end quote
				// Single-quoted tokens keep their backslashes unchanged.
				if (hasEscape && (quote == '"')) return unescape(first, last);  // process simple escape sequences like '\n'
			} else {  // non-quoted argument
				for (; this.position < this.length; ++this.position) {
					char ch = this.input.charAt(this.position);
					if (ch <= ' ') break;
				}
				last = this.position;
			}
			// An empty quoted token such as "" gives an empty argument.
			return (first < last) ? input.substring(first, last) : "";
		}
	}
}
