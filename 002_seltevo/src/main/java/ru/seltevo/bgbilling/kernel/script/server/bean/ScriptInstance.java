package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.Parser;
import bsh.Token;
import bsh.TokenMgrError;
import bsh.UtilEvalError;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Скрипт, загруженный в свой интерпретатор BeanShell.
 */
public class ScriptInstance
{
	private final Script script;
	private final Interpreter interpreter = new Interpreter();

	/** A script takes in a script library by its name: include( "name" ) runs the library's text in the caller's namespace. */
	private static final String INCLUDE = "include( String name ) { this.interpreter.eval( " + ScriptLibraryManager.class.getName()
		+ ".getText( name ), this.caller.namespace ); }";

	public ScriptInstance( Script script )
	{
		this.script = script;
		try
		{
			interpreter.eval( INCLUDE );
		}
		catch( EvalError e )
		{
			throw new IllegalStateException( e );
		}
	}

	public Script getScript()
	{
		return script;
	}

	public Interpreter getInterpreter()
	{
		return interpreter;
	}

	/**
	 * Runs the script text with vars bound as variables; its output goes to out and err.
	 */
	public void eval( PrintStream out, PrintStream err, Map<String, Object> vars )
		throws EvalError
	{
		interpreter.setOut( out );
		interpreter.setErr( err );
		for( Map.Entry<String, Object> var : vars.entrySet() )
		{
			interpreter.set( var.getKey(), var.getValue() );
		}
		interpreter.eval( script.getScript() );
	}

	/**
	 * Calls a method the script defined.
	 */
	public Object invoke( String name, Object[] args, PrintStream out, PrintStream err )
		throws EvalError
	{
		interpreter.setOut( out );
		interpreter.setErr( err );
		return interpreter.getNameSpace().invokeMethod( name, args, interpreter );
	}

	@Override
	public String toString()
	{
		return "id=" + script.getId() + ", title=" + script.getTitle();
	}

	private static final Pattern ERROR_POSITION = Pattern.compile( "line (\\d+), column (\\d+)" );

	/**
	 * Parses the script text without running it.
	 *
	 * @throws ValidationException at the first syntax error
	 */
	public static void validateScript( Script script )
		throws ValidationException
	{
		Parser parser = new Parser( new StringReader( script.getScript() == null ? "" : script.getScript() ) );
		try
		{
			while( !parser.Line() )
			{
			}
		}
		catch( ParseException e )
		{
			// the token after the last one read is where parsing failed; the parser often leaves
			// no token, then the position is taken from the message
			Token token = e.currentToken != null ? e.currentToken.next : null;
			if( token != null )
			{
				throw new ValidationException( e.getMessage(), token.beginLine, token.beginColumn, token.endLine, token.endColumn );
			}
			throw newValidationException( e.getMessage() );
		}
		catch( TokenMgrError e )
		{
			throw newValidationException( e.getMessage() );
		}
	}

	/**
	 * An exception at the "line N, column M" the message names (0 when it names none).
	 */
	private static ValidationException newValidationException( String message )
	{
		Matcher m = ERROR_POSITION.matcher( String.valueOf( message ) );
		int line = 0, column = 0;
		if( m.find() )
		{
			line = Integer.parseInt( m.group( 1 ) );
			column = Integer.parseInt( m.group( 2 ) );
		}
		return new ValidationException( message, line, column, line, column );
	}

	/**
	 * Синтаксическая ошибка в тексте скрипта с её положением (строки и колонки с 1).
	 */
	public static class ValidationException
		extends Exception
	{
		private final int beginLine;
		private final int beginColumn;
		private final int endLine;
		private final int endColumn;

		public ValidationException( String message, int beginLine, int beginColumn, int endLine, int endColumn )
		{
			super( message );
			this.beginLine = beginLine;
			this.beginColumn = beginColumn;
			this.endLine = endLine;
			this.endColumn = endColumn;
		}

		public int getBeginLine()
		{
			return beginLine;
		}

		public int getBeginColumn()
		{
			return beginColumn;
		}

		public int getEndLine()
		{
			return endLine;
		}

		public int getEndColumn()
		{
			return endColumn;
		}
	}

	/**
	 * Проверка выполненного скрипта на использование устаревших (@Deprecated) классов.
	 */
	public static class DeprecatedCheker
	{
		private static final Pattern IMPORT = Pattern.compile( "^\\s*import\\s+(?:static\\s+)?([\\w.$]+)\\s*;", Pattern.MULTILINE );

		/**
		 * Appends one warning line for each deprecated class the script imports or keeps in a
		 * variable.
		 */
		public static void checkOnDeprecated( Interpreter interpreter, ScriptInstance function, StringBuilder warnings )
			throws UtilEvalError
		{
			String text = function.getScript().getScript();
			if( text != null )
			{
				Matcher m = IMPORT.matcher( text );
				while( m.find() )
				{
					Class<?> clazz = interpreter.getNameSpace().getClass( m.group( 1 ) );
					if( clazz != null && clazz.isAnnotationPresent( Deprecated.class ) )
					{
						warnings.append( "Импортирован устаревший класс " ).append( clazz.getName() ).append( "\n" );
					}
				}
			}

			for( String name : interpreter.getNameSpace().getVariableNames() )
			{
				Object value = interpreter.getNameSpace().getVariable( name );
				if( value != null && value.getClass().isAnnotationPresent( Deprecated.class ) )
				{
					warnings.append( "Переменная " ).append( name ).append( " имеет устаревший тип " )
						.append( value.getClass().getName() ).append( "\n" );
				}
			}
		}
	}
}
