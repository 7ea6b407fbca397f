/*
 * Authenticates a user for JAAS from three callbacks that supply a database connection, a login
 * name and a password. login() has the handler fill the callbacks, looks the user up by login
 * through UserManager, and runs the checks in the protected login(User, ...). On success it keeps
 * a UserPrincipal, and commit() adds it to the subject. The nested WithoutPassword subclass keeps
 * the same flow but drops the password comparison. The call order is initialize, then login, then
 * commit.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;

import java.security.Principal;
import java.sql.Connection;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import ru.seltevo.common.Utils;

public class UserLoginModule implements LoginModule 
{
    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map<String,?> sharedState;
    protected Map<String,?> options;
    
    /**
     * Set only when login() passes every check; commit() adds it to the subject, and initialize()
     * resets it to null.
     */
    protected UserPrincipal user;
    
    /**
     * Reset at the start of each login() and set true only on its last successful step; commit()
     * decides by it alone.
     */
    protected boolean loginOK;
    
    /**
     * Equality and hashCode both use the user ID, so two principals for the same ID count as one
     * entry in the subject's principal set.
     */
    public class UserPrincipal implements Principal 
    {
    	private final User user;
    	
    	public UserPrincipal(User user) 
        {
    		this.user = user;
        }

        public String getName() 
        {
return user.getLogin();
        }

        @Override
        public boolean equals(Object obj) 
        {
        	if(obj == this)
        		return true;
        	
        	if(obj instanceof UserPrincipal)
        	{
        		if(((UserPrincipal)obj).user.getID() == this.user.getID())
        			return true;
        		else
        			return false;
        	}
        	else
        		return false;
        }
        
        public User getUser()
        {
            return user;
        }
        
        @Override
        public int hashCode() 
        {
        	return user.getID();
        }
        
        @Override
        public String toString() 
        {
        	return getName();
        }
    }
    
    /**
     * The callback handler must put a JDBC Connection in here, because login() builds its
     * UserManager on it right after handle() returns.
     */
    public class ConnectionCallback implements Callback
    {
		private Connection con;

		public Connection getConnection() {
			return con;
		}

		public void setConnection( Connection con ) {
			this.con = con;
		}

    }

    /**
     * Clearing loginOK and user means a reused instance never carries a result from an earlier
     * attempt.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String,?> sharedState, Map<String,?> options) 
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        loginOK = false;
        user = null;
    }
    
    /**
     * Runs the checks in order and stops at the first failure: no user gives
     * AccountNotFoundException, nonzero status gives AccountLockedException, and a password
     * mismatch gives FailedLoginException. It returns normally when all three pass, and subclasses
     * override it to change which checks apply.
     */
    protected void login( User user, NameCallback name, PasswordCallback pswd ) throws LoginException
    {
        if( user == null ){
            throw new AccountNotFoundException( "Пользователь \""+name.getName()+"\" - не найден в БД."  );
        }
        
        if( user.getStatus() != 0 ){
            throw new AccountLockedException( "Пользователь \""+name.getName()+"\" - заблокирован."  );
        }

        // The typed characters become a String and go through Utils.getDigest with the Cp1251
        // charset name, and the result must equal the stored password string exactly.
        if( !user.getPassword().equals( Utils.getDigest(new String(pswd.getPassword()), "Cp1251") )){
            throw new FailedLoginException( "Неправильный пароль."  );
        }
    }

    public boolean login() throws LoginException 
    {
        loginOK = false;
        
        NameCallback name = new NameCallback( "user" );
        PasswordCallback pswd = new PasswordCallback( "pswd", false );
        ConnectionCallback con = new ConnectionCallback();

        // The handler gets the connection first, then the name, then the password, all in one
        // handle() call.
        Callback [] callbacks = new Callback[3];

        callbacks[0] = con;
        callbacks[1] = name;
        callbacks[2] = pswd;

        try {
            callbackHandler.handle(callbacks);

            UserManager um = new UserManager(con.getConnection());
            User user = um.getUserByLogin(name.getName());

            login( user, name, pswd );
            
            this.user = new UserPrincipal( user );
    
            loginOK = true;
            return true;
        } catch ( LoginException e ){
        	throw new LoginException(e.getLocalizedMessage());
        } catch ( Exception e ){
            e.printStackTrace();
            throw new LoginException(e.getLocalizedMessage());
        }
    }

    /**
     * Without a successful login() it returns false and leaves the subject's principals untouched.
     */
    public boolean commit() throws LoginException 
    {
        if (!loginOK) {
            return false;
        } else {
            subject.getPrincipals().add(user);
            return true;
        }
    }

    public boolean abort() throws LoginException {
        return false;
    }

    public boolean logout() throws LoginException {
        return false;
    }
    
    /**
     * Accepts a user by name alone: it keeps the not-found and nonzero-status checks but never
     * compares a password.
     */
    public static class WithoutPassword extends UserLoginModule
    {
        protected void login( User user, NameCallback name, PasswordCallback pswd ) throws LoginException
        {
            if( user == null ){
                throw new AccountNotFoundException( "Пользователь \""+name.getName()+"\" - не найден в БД"  );
            }
            
            if( user.getStatus() != 0 ){
                throw new AccountLockedException( "Пользователь \""+name.getName()+"\" - заблокирован"  );
            }
        }
    }
    
}
