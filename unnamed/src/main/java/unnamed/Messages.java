package unnamed;

import java.io.BufferedOutputStream;

/*
 * The holders and exceptions that pepa_2 and PepaCompiler hand around.
 */

// The messages of one kind, newest first
class Messages {
	StringList list;
}

// An int flag
class Flag {
	int value;
}

class Options {
}

class TempVal {
}

// The log stream, or null when logging is off
class Log {
	BufferedOutputStream stream;
}

class Filenames {
}

// A list cell: its head and the rest of the list
class StringList {
	final String head;
	final StringList tail;

	StringList(String head, StringList tail) {
		this.head = head;
		this.tail = tail;
	}
}

class Ea extends Exception {
}

// An I/O failure in an operation on a stream of the named class
class IOFailure extends Exception {
	IOFailure(Throwable cause, String operation, String className) {
		super(className + "." + operation + ": " + cause.getMessage(), cause);
	}
}

// A syntax error
class SyntaxError extends Exception {
	SyntaxError(String message) {
		super(message);
	}
}

// A name used and never defined
class UndefinedName extends Exception {
	UndefinedName(String message) {
		super(message);
	}
}

// An action shared by passive partners alone
class NoActivePartner extends Exception {
	NoActivePartner(String message) {
		super(message);
	}
}

class Ef extends Exception {
}

class Eg extends Exception {
}

class Eh extends Exception {
}

class Ei extends Exception {
}

class Ej extends Exception {
}

class Ek extends Exception {
}

class El extends Exception {
}
