/*
 * Checks the functionName property of CwInteractionSpec. A name of colon-separated parts sets the
 * collaboration name, the port and an optional verb, and each accepted change fires one property
 * change event. A name with no port is vetoed by both the constructor and the setter, leaving the
 * old value in place and firing nothing. Of the interaction verbs, only SYNC_SEND_RECEIVE is
 * accepted.
 */
package com.valredor.j2eeconnector.specs;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import javax.resource.cci.InteractionSpec;

import org.junit.Test;

/**
 * Job 7: the interaction spec parses, vetoes and announces its function name.
 */
public class CwInteractionSpecTest {

    @Test
    public void functionNameIsParsedAndAnnounced() throws Exception {
        CwInteractionSpec spec = new CwInteractionSpec("Order:Main");
        List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        spec.addPropertyChangeListener(events::add);

        spec.setFunctionName("CustomerSync:From:Create");

        assertEquals("CustomerSync", spec.getCollaborationName());
        assertEquals("From", spec.getCollaborationPort());
        assertEquals("Create", spec.getCollaborationVerb());
        assertEquals(1, events.size());
        // The two-part Order:Main comes back in the old value with a trailing colon for its empty
        // verb.
        assertEquals("Order:Main:", events.get(0).getOldValue());
        assertEquals("CustomerSync:From:Create", events.get(0).getNewValue());
    }

    @Test
    public void missingNameOrPortIsVetoed() throws Exception {
        CwInteractionSpec configured = new CwInteractionSpec("Order:Main:Create");
        List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        configured.addPropertyChangeListener(events::add);
        // Both the empty name and a name with no port must be vetoed with an event naming
        // functionName.
        for (String functionName : new String[] { "", "CustomerSync" }) {
            try {
                new CwInteractionSpec(functionName);
                fail("accepted " + functionName);
            } catch (PropertyVetoException e) {
                assertEquals("functionName", e.getPropertyChangeEvent().getPropertyName());
            }
            try {
                configured.setFunctionName(functionName);
                fail("accepted " + functionName + " after Order:Main:Create");
            } catch (PropertyVetoException e) {
                assertEquals("Order:Main:Create", configured.getFunctionName());
            }
        }
        // Vetoed changes reach no listener.
        assertEquals(0, events.size());
    }

    @Test
    public void onlySyncSendReceiveIsTaken() throws Exception {
        CwInteractionSpec spec = new CwInteractionSpec();
        // The accepted verb is set first, so the later veto can be seen to leave it in place.
        spec.setInteractionVerb(InteractionSpec.SYNC_SEND_RECEIVE);
        try {
            spec.setInteractionVerb(InteractionSpec.SYNC_SEND);
            fail("accepted SYNC_SEND");
        } catch (PropertyVetoException e) {
            assertEquals(InteractionSpec.SYNC_SEND_RECEIVE, spec.getInteractionVerb());
        }
    }
}
