/*
 * Checks the web configuration keys that WebConfigs.init registers once for the class: their
 * defaults, the refusal of values that are out of range or cannot be parsed, and that a period key
 * keeps its bounds through duplicate and a JSON round trip. Every value is read through the shared
 * Configs registry, so each test relies on no other test having changed it.
 */
package com.melrelix.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melrelix.core.Configs;
import com.melrelix.core.Period;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.PeriodConfig;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebConfigsTest
{
    @BeforeAll
    static void register()
    {
        // Registration must happen before any Configs.get of a web key, so it runs once before all
        // tests.
        WebConfigs.init();
    }

    @Test
    void eachKeyHasItsDeclaredDefault()
    {
        assertEquals(false, Configs.get(WebConfigs.EARLY_ACCESS));
        assertEquals(false, Configs.get(WebConfigs.FLAT));
        assertEquals(true, Configs.get(WebConfigs.FOCUS));
        // Casting to the boxed type makes assertEquals compare the numbers themselves instead of
        // using Object equality across types.
        assertEquals(7.5, (Double) Configs.get(WebConfigs.JOB_FLOW_ARROW_SIZE));
        assertEquals(10.0, (Double) Configs.get(WebConfigs.JOB_FLOW_EDGE_RADIUS));
        assertEquals("down", Configs.get(WebConfigs.JOB_FLOW_LAYOUT_DIRECTION));
        assertEquals(new Period("10 seconds"), Configs.get(WebConfigs.JOB_FLOW_RUNTIME_MIN));
        assertEquals(new Period("10 minutes"), Configs.get(WebConfigs.JOB_FLOW_RUNTIME_MAX));
        assertEquals(5, (Integer) Configs.get(WebConfigs.JOB_FLOW_RUNTIME_SCALE));
        assertEquals(40.0, (Double) Configs.get(WebConfigs.JOB_FLOW_SPACING_NODE));
        assertEquals(60.0, (Double) Configs.get(WebConfigs.JOB_FLOW_SPACING_NODE_LAYER));
        assertEquals(20.0, (Double) Configs.get(WebConfigs.JOB_FLOW_SPACING_EDGE));
        assertEquals(20.0, (Double) Configs.get(WebConfigs.JOB_FLOW_SPACING_EDGE_LAYER));
        // FLAT still counts as default because no test here sets it.
        assertEquals(true, Configs.isDefault(WebConfigs.FLAT));
    }

    @Test
    void valuesOutsideTheBoundsAreRejected()
    {
        // The four cases are different kinds of refusal: a negative size, a direction outside the
        // allowed words, a zero period and an integer given as text.
        assertThrows(IllegalArgumentException.class, () -> Configs.getConfig(WebConfigs.JOB_FLOW_ARROW_SIZE).set("-1"));
        assertThrows(IllegalArgumentException.class, () -> Configs.getConfig(WebConfigs.JOB_FLOW_LAYOUT_DIRECTION).set("sideways"));
        assertThrows(IllegalArgumentException.class, () -> Configs.getConfig(WebConfigs.JOB_FLOW_RUNTIME_MIN).set("0 seconds"));
        assertThrows(IllegalArgumentException.class, () -> Configs.getConfig(WebConfigs.JOB_FLOW_RUNTIME_SCALE).set("five"));
        // After a refused set the old value is still there, so a rejection leaves the key
        // unchanged.
        assertEquals(7.5, (Double) Configs.get(WebConfigs.JOB_FLOW_ARROW_SIZE));

        // A startup key takes no value from a configuration property.
        assertThrows(IllegalArgumentException.class, () -> Configs.getConfig(Configs.DATA_DIR).set("/tmp"));
    }

    @Test
    void aPeriodConfigKeepsItsBoundsThroughJsonAndProto() throws Exception
    {
        PeriodConfig config = (PeriodConfig) Configs.getConfig(WebConfigs.JOB_FLOW_RUNTIME_MAX);
        // Two copies are checked, one from duplicate and one rebuilt from the JSON text, so both
        // paths must carry the bounds as well as the value.
        PeriodConfig copy = config.duplicate();
        Config<Period> fromJson = new PeriodConfig().fromJSON(new JSONObject(config.toJSON().toString()));

        for (Config<Period> c : java.util.List.of(copy, fromJson))
        {
            assertEquals(new Period("10 minutes"), c.getValue());
            assertThrows(IllegalArgumentException.class, () -> c.set("0 seconds"));
            // Five milliseconds is accepted while zero is refused, so the lower bound lies between
            // them; set returns the config, and its value is read from that.
            assertEquals(new Period(5, Period.Unit.MILLISECOND), c.set("5 milliseconds").getValue());
        }
    }
}
