/*
 * Checks that a License falls back to the evaluation license and its limits in three cases. These
 * are the default constructor, text that cannot be parsed, and JSON edited to claim the STANDARD
 * type with higher limits. It also checks expiry measured from the evaluation epoch.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LicenseTest
{
    /**
     * Every limit must equal its evaluation constant, and the license must report itself as the
     * default.
     */
    private static void assertEvaluation(License license)
    {
        assertEquals(License.Type.EVALUATION, license.getType());
        assertTrue(license.isDefaultLicense());
        assertEquals(License.EVALUATION_MAX_SERVERS, license.getMaxServers());
        assertEquals(License.EVALUATION_MAX_JOBS, license.getMaxJobs());
        assertEquals(License.EVALUATION_MAX_CALENDARS, license.getMaxCalendars());
        assertEquals(License.EVALUATION_MAX_EXECUTIONS, license.getMaxExecutions());
    }

    @Test
    void defaultIsTheEvaluationLicense()
    {
        License license = new License();
        // The epoch is set 40 days back, and expiry is the epoch plus EVALUATION_DAYS days. The
        // isExpired assertion therefore requires EVALUATION_DAYS to be under 40.
        Date epoch = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));

        assertEvaluation(license);
        license.setEvalEpoch(epoch);
        assertEquals(epoch.getTime() + TimeUnit.DAYS.toMillis(License.EVALUATION_DAYS), license.getExpiry().getTime());
        assertTrue(license.isExpired());
        assertNotNull(license.getExpiryMessage());
    }

    @Test
    void noTextGivesMoreThanTheEvaluationLicense()
    {
        License garbage = new License("garbage");

        assertEvaluation(garbage);
        assertNotNull(garbage.getError());

        // The JSON starts from a default license with a larger type and larger limits put in.
        // Neither the string constructor nor fromJSON may give more than the evaluation limits.
        JSONObject json = new License().toJSON().put("type", "STANDARD").put("maxJobs", 1000000).put("maxServers", 100);

        assertEvaluation(new License(json.toString()));
        assertEvaluation(new License().fromJSON(json));
    }
}
