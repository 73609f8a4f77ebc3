package com.valredor.j2eeconnector.specs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.resource.cci.InteractionSpec;

/**
 * Defines most properties of an interaction with the ICS server. This class uses beans semantics.
 *
 */
public class CwInteractionSpec implements InteractionSpec, Serializable {

    /**
     * setInteractionVerb accepts only SYNC_SEND_RECEIVE, so this default is the only value the
     * field can hold.
     */
    private int m_interactionVerb = SYNC_SEND_RECEIVE;
    private String m_collaborationName = "";
    private String m_collaborationPort = "";
    /**
     * Null unless the function name set has a third token. getFunctionName renders it as empty,
     * e.g. "Order:Main:".
     */
    private String m_collaborationVerb;
    /**
     * Taken from the default locale at construction, e.g. "en_US". setCollaborationLocale replaces
     * it without firing a change event and accepts null.
     */
    private String m_collaborationLocale = Locale.getDefault().toString();
    private PropertyChangeSupport m_changes = new PropertyChangeSupport(this);

    public CwInteractionSpec() {
    }

    public CwInteractionSpec(String functionName) throws PropertyVetoException {
        setFunctionName(functionName);    // set functionName
    }

    /**
     * Sets the name of the collaboration for which this instance defines the interaction
     * @param functionName Function name containing the collaboration name, port, and verb
     * @see javax.resource.cci.InteractionSpec#getFunctionName()
     * @throws java.beans.PropertyVetoException Collaboration name or port is invalid
     * @see java.beans.PropertyChangeEvent
     */
    public void setFunctionName(String functionName) throws PropertyVetoException {
        // The old value is captured before parsing, so the event carries the previous function
        // name.
        PropertyChangeEvent changeEvent = new PropertyChangeEvent(this, "functionName", getFunctionName(), functionName);
        // StringTokenizer skips empty tokens, so "Order::Create" yields port "Create" and no
        // verb. Tokens past the third are ignored.
        StringTokenizer functionNameTokens = new StringTokenizer(functionName, ":");
        String name = null, port = null, verb = null;
        // Extract the collaboration name, port, and the verb in this order (Waiting for any more tokens throws the exception.)
        try {
            name = convertBlankToNull(functionNameTokens.nextToken());
            port = convertBlankToNull(functionNameTokens.nextToken());
            verb = convertBlankToNull(functionNameTokens.nextToken());
        }
        catch (NoSuchElementException e) {
            // Missing tokens stay null
        }

        // A vetoed function name leaves the previous one in place.
        if (name == null) {
            throw new PropertyVetoException("Invalid collaboration name. Check syntax", changeEvent);
        }
        if (port == null) {
            throw new PropertyVetoException("Invalid collaboration port. Check syntax", changeEvent);
        }
        m_collaborationName = name;
        m_collaborationPort = port;
        m_collaborationVerb = verb;
        // PropertyChangeSupport does not notify listeners when old and new values are equal and
        // non-null, so setting the same function name again fires nothing.
        m_changes.firePropertyChange(changeEvent);
    }

    private static String convertBlankToNull(String str) {
        // Only the empty string counts as blank. Whitespace is kept as is.
        if (str == null || str.length() == 0) {
            return null;
        } else {
            return str;
        }
    }

    /**
     * Returns the name of the collaboration for which this instance defines the interaction in the form:
     * <code>collaboration:port:verb</code>. The verb is optional. An non-defined values is represented by
     * the empty string.
     * @see javax.resource.cci.InteractionSpec#getFunctionName()
     * @return Colon-delimited string containing the collaboration name, port, and verb.
     */
    public String getFunctionName() {
        String functionName = "";
        functionName += (m_collaborationName != null) ? m_collaborationName : "";
        functionName += ':';
        functionName += (m_collaborationPort != null) ? m_collaborationPort : "";
        functionName += ':';
        functionName += (m_collaborationVerb != null) ? m_collaborationVerb : "";
        return functionName;
    }

    public String getCollaborationName() {
        return m_collaborationName;
    }

    /**
     * Returns the verb of the collaboration for which this instance defines the interaction.
     */
    public String getCollaborationVerb() {
        return m_collaborationVerb;
    }

    /**
     * Returns the name of the collaboration port for which this instance defines the interaction. The name of the port
     * should actually be the name of the port type.
     */
    public String getCollaborationPort() {
        return m_collaborationPort;
    }

    public void setInteractionVerb(int interactionVerb) throws PropertyVetoException {
        PropertyChangeEvent changeEvent = new PropertyChangeEvent(this, "interactionVerb",
                new Integer(m_interactionVerb), new Integer(interactionVerb));
        // The only accepted value equals the current one, so the event always has equal old and
        // new values and listeners are never notified.
        if (interactionVerb != SYNC_SEND_RECEIVE) {
            throw new PropertyVetoException("Unsupported interaction verb", changeEvent);
        }
        m_interactionVerb = interactionVerb;
        m_changes.firePropertyChange(changeEvent);
    }

    public int getInteractionVerb() {
        return m_interactionVerb;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        m_changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        m_changes.removePropertyChangeListener(listener);
    }

    public String getCollaborationLocale() {
        return m_collaborationLocale;
    }

    public void setCollaborationLocale(String collaborationLocale) {
        m_collaborationLocale = collaborationLocale;
    }

}
