package seltevo.billing.server.util.captcha;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Picture with a code the subscriber types in to go on past the request limit. The code is kept in
 * the session; a check uses it up.
 */
public class Captcha
{
	private static final Logger logger = Logger.getLogger( Captcha.class );

	private static final String SESSION_KEY = Captcha.class.getName() + ".code";
	// no letters that look alike (0/O, 1/I/l)
	private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final int LENGTH = 5;
	private static final int WIDTH = 150;
	private static final int HEIGHT = 50;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Writes a PNG with the code to the response. keepCode: draw the code already in the session
	 * again instead of a new one.
	 */
	public static void captcha( HttpServletRequest request, HttpServletResponse response, HttpSession session, boolean keepCode )
		throws IOException
	{
		String code = (String)session.getAttribute( SESSION_KEY );
		if( code == null || !keepCode )
		{
			StringBuilder sb = new StringBuilder( LENGTH );
			for( int i = 0; i < LENGTH; i++ )
			{
				sb.append( CHARS.charAt( random.nextInt( CHARS.length() ) ) );
			}
			code = sb.toString();
			session.setAttribute( SESSION_KEY, code );
		}

		BufferedImage image = new BufferedImage( WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = image.createGraphics();
		try
		{
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g.setColor( Color.WHITE );
			g.fillRect( 0, 0, WIDTH, HEIGHT );

			// noise lines
			g.setStroke( new BasicStroke( 1.5f ) );
			for( int i = 0; i < 8; i++ )
			{
				g.setColor( new Color( 120 + random.nextInt( 100 ), 120 + random.nextInt( 100 ), 120 + random.nextInt( 100 ) ) );
				g.drawLine( random.nextInt( WIDTH ), random.nextInt( HEIGHT ), random.nextInt( WIDTH ), random.nextInt( HEIGHT ) );
			}

			Font font = new Font( Font.SANS_SERIF, Font.BOLD, 30 );
			int step = ( WIDTH - 20 ) / LENGTH;
			for( int i = 0; i < LENGTH; i++ )
			{
				Graphics2D gc = (Graphics2D)g.create();
				try
				{
					gc.setFont( font );
					gc.setColor( new Color( random.nextInt( 100 ), random.nextInt( 100 ), random.nextInt( 100 ) ) );
					gc.translate( 10 + i * step, 36 + random.nextInt( 8 ) - 4 );
					gc.rotate( ( random.nextDouble() - 0.5 ) * 0.6 );
					gc.drawString( String.valueOf( code.charAt( i ) ), 0, 0 );
				}
				finally
				{
					gc.dispose();
				}
			}
		}
		finally
		{
			g.dispose();
		}

		response.setContentType( "image/png" );
		response.setHeader( "Cache-Control", "no-cache, no-store" );
		response.setHeader( "Pragma", "no-cache" );
		response.setDateHeader( "Expires", 0 );
		OutputStream out = response.getOutputStream();
		ImageIO.write( image, "png", out );
		out.flush();
	}

	/**
	 * Whether value is the code of the last picture (case is ignored). The code is used up by the
	 * check, right or wrong, so each picture allows one try.
	 */
	public static boolean validate( String value, HttpServletRequest request, HttpSession session )
	{
		String code = (String)session.getAttribute( SESSION_KEY );
		if( code == null || value == null )
		{
			return false;
		}

		session.removeAttribute( SESSION_KEY );
		boolean result = code.equalsIgnoreCase( value.trim() );
		if( !result )
		{
			logger.info( "Wrong captcha code from " + request.getRemoteAddr() );
		}
		return result;
	}
}
