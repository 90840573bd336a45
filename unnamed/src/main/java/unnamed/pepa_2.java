package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

public class pepa_2 {
	
	public static final void main(String[] args)
	    throws FileNotFoundException,
	           Ea, IOFailure, SyntaxError, UndefinedName, NoActivePartner,
	           Ef, Eg, Eh, Ei, Ej,
	           Ek, El {
		
		// Every stream, flag holder and option object is taken from the shared fields of
		// PepaCompiler, so this run and compile() share the same objects.
		Messages warnings = PepaCompiler.warnings;
		Messages errors = PepaCompiler.errors;
		BufferedInputStream stdin = PepaCompiler.stdin;
		BufferedOutputStream stdout = PepaCompiler.stdout;
		BufferedOutputStream stderr = PepaCompiler.stderr;
		Flag debug = PepaCompiler.debug;
		Options options = PepaCompiler.options;
		TempVal tempVal = PepaCompiler.tempVal;
		Log log = PepaCompiler.log;
		Filenames filenames = PepaCompiler.filenames;
		Messages notices = PepaCompiler.notices;
		Messages messages = PepaCompiler.messages;
		Flag doHCI = PepaCompiler.doHCI;
		Messages remedialActions = PepaCompiler.remedialActions;

	    // Take the file name from the first command line argument, if any
	    StringList commandLine;
	    // Only the first argument is used. A null array, an empty array or a null first argument
	    // all leave commandLine null.
	    if (args == null)
	    {
	        commandLine = null;
	    }
	    else
	    {
	        if (args.length != 0)
	        {
	            String firstArg = args[0];
	            if (firstArg == null)
	            {
	                commandLine = null;
	            }
	            else
	            {
	                commandLine = new StringList(firstArg, null);
	            }
	        }
	        else
	        {
	            commandLine = null;
	        }
	    }

        // Interactive output only when no command line was given
        doHCI.value = commandLine == null ? 1 : 0;

	    if (doHCI.value != 0) {
	      PepaCompiler.write(stdout, "PEPA to PRISM compiler [version 0.03.3 \"Inverleith Row\", 07-02-2003]\n");
	      try {
	        stdout.flush();
	      } catch (IOException exception) {
	        throw new IOFailure(exception, "flushOut", "java.io.BufferedOutputStream");
	      }
	    }

        // Base file name, asked for on stdin if not given
        String tempFilename;
        StringList parsedLine = PepaCompiler.reverse(null, commandLine);
        // The name is read from stdin whenever PepaCompiler.reverse returns null or its result has
        // a non-null tail.
        // Flushing before the read makes the prompt appear first.
        if (parsedLine == null) {
            PepaCompiler.write(stdout, "Filename: ");
            try {
                stdout.flush();
            } catch (IOException exception) {
                throw new IOFailure(exception, "flushOut", "java.io.BufferedOutputStream");
            }
            tempFilename = PepaCompiler.baseName(PepaCompiler.reverseOnto(PepaCompiler.trim(PepaCompiler.readLine(stdin)), null));
        } else {
            if (parsedLine.tail == null) {
                tempFilename = PepaCompiler.baseName(PepaCompiler.reverseOnto(PepaCompiler.trim(parsedLine.head), null));
            } else {
                PepaCompiler.write(stdout, "Filename: ");
                try {
                    stdout.flush();
                } catch (IOException exception) {
                    throw new IOFailure(exception, "flushOut", "java.io.BufferedOutputStream");
                }
                tempFilename = PepaCompiler.baseName(PepaCompiler.reverseOnto(PepaCompiler.trim(PepaCompiler.readLine(stdin)), null));
            }
        }

        // Debug mode is on when the debug flag file exists
        debugCheck: {
            FilterInputStream debugFlagFile;
            try {
                // Debug is 1 only when the flag file both opens and closes without error.
                debugFlagFile = PepaCompiler.openIn(".pepa_compiler_debug_true");
            }
            catch (Exception exception)
            {
                debug.value = 0;
                break debugCheck;
            }
            debug.value = 1;
            try
            {
                debugFlagFile.close();
            }
            catch (IOException exception)
            {
                debug.value = 0;
            }
        }

        // Logging is on when the log flag file exists
        logCheck: {
            FilterInputStream logFlagFile;
            BufferedOutputStream logFile;
            try {
                // Logging needs both the flag file and "<name>.log" to open; for the name "model"
                // that is "model.log". Any failure sets log.stream to null.
                logFlagFile = PepaCompiler.openIn(".pepa_compiler_log_true");
                logFile = PepaCompiler.openOut(tempFilename.concat(".log"));
            }
            catch (Exception exception)
            {
                log.stream = null;
                break logCheck;
            }
            log.stream = logFile;
            try
            {
                logFlagFile.close();
            }
            catch (IOException exception)
            {
                log.stream = null;
            }
        }

        String output = PepaCompiler.compile(warnings, errors, stdout, stderr, debug, options, tempVal, log, filenames, notices, messages, doHCI, remedialActions, tempFilename);

        // The output file is opened only after PepaCompiler.compile returns. For the name "model"
        // it is "model_pepa.sm".
        BufferedOutputStream outputFile = PepaCompiler.openOut(tempFilename.concat("_pepa.sm"));
        if (doHCI.value != 0) {
            PepaCompiler.write(stdout, "Writing PRISM output to \"".concat(tempFilename).concat("_pepa.sm\"\n"));
            try {
                stdout.flush();
            } catch (IOException exception) {
                throw new IOFailure(exception, "flushOut", "java.io.BufferedOutputStream");
            }
        }
        PepaCompiler.write(outputFile, output);
        try {
            outputFile.close();
        } catch (IOException exception) {
            throw new IOFailure(exception, "closeOut", "java.io.BufferedOutputStream");
        }
        // log.stream is null when logging is off, so the close is skipped.
        if (log.stream != null) {
            try {
                log.stream.close();
            } catch (IOException exception) {
                throw new IOFailure(exception, "closeOut", "java.io.BufferedOutputStream");
            }
        }

        if (doHCI.value == 0) {
            return;
        }
        PepaCompiler.write(stdout, "Exiting PEPA to PRISM compiler.\n");
        try
        {
            stdout.flush();
        }
        catch (IOException exception)
        {
            throw new IOFailure(exception, "flushOut", "java.io.BufferedOutputStream");
        }
      }
      
	public static final String compile(String path)
	    throws FileNotFoundException,
	           Ea, IOFailure, SyntaxError, UndefinedName, NoActivePartner,
	           Ef, Eg, Eh, Ei, Ej,
	           Ek, El {
	    
		Messages warnings = PepaCompiler.warnings;
		Messages errors = PepaCompiler.errors;
		BufferedOutputStream stdout = PepaCompiler.stdout;
		BufferedOutputStream stderr = PepaCompiler.stderr;
		Flag debug = PepaCompiler.debug;
		Options options = PepaCompiler.options;
		TempVal tempVal = PepaCompiler.tempVal;
		Log log = PepaCompiler.log;
		Filenames filenames = PepaCompiler.filenames;
		Messages notices = PepaCompiler.notices;
		Messages messages = PepaCompiler.messages;
		Flag doHCI = PepaCompiler.doHCI;
		Messages remedialActions = PepaCompiler.remedialActions;
	    
	    // With a null path, PepaCompiler.compile is not called and the result of
	    // PepaCompiler.fatal is returned instead. Unlike main, this never reads stdin or asks for
	    // a name.
	    if (path == null) {
			return PepaCompiler.fatal(debug, "Fatal", "File name supplied for compilation was null");
		} else {
			return PepaCompiler.compile(warnings, errors, stdout, stderr, debug, options, tempVal, log, filenames, notices, messages, doHCI, remedialActions, path);
		}
	}
}
