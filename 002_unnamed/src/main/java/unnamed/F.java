package unnamed;

import java.io.BufferedOutputStream;

/*
 * The holders and exceptions that pepa_2 and G hand around.
 */

// The messages of one kind, newest first
class F {
	Rb a;
}

// An int flag
class Rm {
	int a;
}

// A list of strings
class Rn {
	Rb a;
}

class Ro {
}

// The log stream, or null when logging is off
class Rs {
	BufferedOutputStream a;
}

class Ru {
}

// A list cell: head a, rest b
class Rb {
	final String a;
	final Rb b;

	Rb(String a, Rb b) {
		this.a = a;
		this.b = b;
	}
}

class Ea extends Exception {
}

// An I/O failure in an operation on a stream of the named class
class Eb extends Exception {
	Eb(Throwable cause, String operation, String className) {
		super(className + "." + operation + ": " + cause.getMessage(), cause);
	}
}

// A syntax error
class Ec extends Exception {
	Ec(String message) {
		super(message);
	}
}

// A name used and never defined
class Ed extends Exception {
	Ed(String message) {
		super(message);
	}
}

// An action shared by passive partners alone
class Ee extends Exception {
	Ee(String message) {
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
