package com.valredor.j2eeconnector.specs;

import javax.resource.cci.ConnectionSpec;

/**
 * Defines user name and password for authentication to an ICS server.
 *
 * @see CwConnectionFactory
 * @see CwInteractionSpec
 * @see Connection
 */
public class CwConnectionSpec implements ConnectionSpec {

    private String m_userPassword;
    private String m_userName;

    public CwConnectionSpec() {
        setUserName(""); // initialize to empty strings rather than null
        setUserPassword("");
    }

    public CwConnectionSpec(String userName, String userPassword){
        setUserName(userName);
        setUserPassword(userPassword);
    }

    public void setUserName(String userName) {
        // Null is rejected, so the getters never return null. Both constructors go through these
        // setters, so the two-argument form rejects null too.
        if (userName == null) {
            throw new NullPointerException();
        }
        m_userName = userName;
    }

    public String getUserName() {
        return m_userName;
    }

   public void setUserPassword(String userPassword) {
        if (userPassword == null) {
            throw new NullPointerException();
        }
        m_userPassword = userPassword;
    }
    public String getUserPassword() {
        return m_userPassword;
    }

}
