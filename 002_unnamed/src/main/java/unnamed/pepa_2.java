package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public class pepa_2 {
	
	public static final void main(String[] args)
	    throws FileNotFoundException,
	           Ea, Eb, Ec, Ed, Ee,
	           Ef, Eg, Eh, Ei, Ej,
	           Ek, El {
		
		// Every stream, flag holder and option object is taken from the shared fields of G, so
		// this run and compile() share the same objects.
		F warnings = G.a;
		F errors = G.b;
		BufferedInputStream stdin = G.n;
		BufferedOutputStream stdout = G.c;
		BufferedOutputStream stderr = G.d;
		Rm debug = G.e;
		Rn options = G.f;
		Ro tempVal = G.g;
		Rs log = G.h;
		Ru filenames = G.i;
		F notices = G.j;
		F messages = G.k;
		Rn filename = G.o;
		Rm doHCI = G.l;
		F remedialActions = G.m;

	    // Take the file name from the first command line argument, if any
	    Rb commandLine;
	    // Only the first argument is used. A null array, an empty array or a null first argument
	    // all leave commandLine null.
	    if (args == null)
	    {
	        commandLine = null;
	    }
	    else
	    {
	        boolean noArgs = args.length == 0;
	        if (!noArgs)
	        {
	            String firstArg = args[0];
	            if (firstArg == null)
	            {
	                commandLine = null;
	            }
	            else
	            {
	                commandLine = new Rb(firstArg, null);
	            }
	        }
	        else
	        {
	            commandLine = null;
	        }
	    }

        // Interactive output only when no command line was given
        int interactive = commandLine == null ? 1 : 0;
        doHCI.a = interactive;
        Rb previousFilename = filename.a;

        String banner = "PEPA to PRISM compiler [version " + "0.03.3 \"Inverleith Row\"" + ", " + "07-02-2003" + "]\n";
	    if (doHCI.a != 0) {
	      G.n(stdout, banner);
	      try {
	        stdout.flush();
	      } catch (IOException exception) {
	        throw new Eb(exception, "flushOut", "java.io.BufferedOutputStream");
	      }
	    }

        // Base file name, asked for on stdin if not given
        String tempFilename;
        Rb parsedLine = G.bG(null, commandLine);
        // The name is read from stdin whenever G.bG returns null or its result has a non-null b.
        // Flushing before the read makes the prompt appear first.
        if (parsedLine == null) {
            G.n(stdout, "Filename: ");
            try {
                stdout.flush();
            } catch (IOException exception) {
                throw new Eb(exception, "flushOut", "java.io.BufferedOutputStream");
            }
            tempFilename = G.aZ(G.a(G.l(G.o(stdin)), null));
        } else {
            if (parsedLine.b == null) {
                tempFilename = G.aZ(G.a(G.l(parsedLine.a), null));
            } else {
                G.n(stdout, "Filename: ");
                try {
                    stdout.flush();
                } catch (IOException exception) {
                    throw new Eb(exception, "flushOut", "java.io.BufferedOutputStream");
                }
                tempFilename = G.aZ(G.a(G.l(G.o(stdin)), null));
            }
        }

        // Debug mode is on when the debug flag file exists
        debugCheck: {
            FilterInputStream debugFlagFile;
            try {
                // Debug is 1 only when the flag file both opens and closes without error.
                debugFlagFile = G.q(".pepa_compiler_debug_true");
            }
            catch (Exception exception)
            {
                debug.a = 0;
                break debugCheck;
            }
            debug.a = 1;
            try
            {
                debugFlagFile.close();
            }
            catch (IOException exception)
            {
                debug.a = 0;
            }
        }

        // Logging is on when the log flag file exists
        logCheck: {
            FilterInputStream logFlagFile;
            BufferedOutputStream logFile;
            try {
                // Logging needs both the flag file and "<name>.log" to open; for the name "model"
                // that is "model.log". Any failure sets log.a to null.
                logFlagFile = G.q(".pepa_compiler_log_true");
                logFile = G.r(tempFilename.concat(".log"));
            }
            catch (Exception exception)
            {
                log.a = null;
                break logCheck;
            }
            log.a = logFile;
            try
            {
                logFlagFile.close();
            }
            catch (IOException exception)
            {
                log.a = null;
            }
        }

        String output = G.ba(warnings, errors, stdout, stderr, debug, options, tempVal, log, filenames, notices, messages, doHCI, remedialActions, tempFilename);

        // The output file is opened only after G.ba returns. For the name "model" it is
        // "model_pepa.sm".
        BufferedOutputStream outputFile = G.r(tempFilename.concat("_pepa.sm"));
        String writingMessage = "Writing PRISM output to \"".concat(tempFilename).concat("_pepa.sm\"\n");
        if (doHCI.a != 0) {
            G.n(stdout, writingMessage);
            try {
                stdout.flush();
            } catch (IOException exception) {
                throw new Eb(exception, "flushOut", "java.io.BufferedOutputStream");
            }
        }
        G.n(outputFile, output);
        try {
            outputFile.close();
        } catch (IOException exception) {
            throw new Eb(exception, "closeOut", "java.io.BufferedOutputStream");
        }
        // log.a is null when logging is off, so the close is skipped.
        FilterOutputStream logStream = log.a;
        if (logStream != null) {
            try {
                logStream.close();
            } catch (IOException exception) {
                throw new Eb(exception, "closeOut", "java.io.BufferedOutputStream");
            }
        }

        if (doHCI.a == 0) {
            return;
        }
        G.n(stdout, "Exiting PEPA to PRISM compiler.\n");
        try
        {
            stdout.flush();
        }
        catch (IOException exception)
        {
            throw new Eb(exception, "flushOut", "java.io.BufferedOutputStream");
        }
      }
      
	public static final String compile(String path)
	    throws FileNotFoundException,
	           Ea, Eb, Ec, Ed, Ee,
	           Ef, Eg, Eh, Ei, Ej,
	           Ek, El {
	    
		F warnings = G.a;
		F errors = G.b;
		BufferedOutputStream stdout = G.c;
		BufferedOutputStream stderr = G.d;
		Rm debug = G.e;
		Rn options = G.f;
		Ro tempVal = G.g;
		Rs log = G.h;
		Ru filenames = G.i;
		F notices = G.j;
		F messages = G.k;
		Rm doHCI = G.l;
		F remedialActions = G.m;
	    
	    // With a null path, G.ba is not called and the result of G.y is returned instead. Unlike
	    // main, this never reads stdin or asks for a name.
	    if (path == null) {
			return G.y(debug, "Fatal", "File name supplied for compilation was null");
		} else {
			return G.ba(warnings, errors, stdout, stderr, debug, options, tempVal, log, filenames, notices, messages, doHCI, remedialActions, path);
		}
	}
}
