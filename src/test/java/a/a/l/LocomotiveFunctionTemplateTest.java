/*
 * Tests that a function template turns its visible entries into locomotive functions, both from
 * scratch and merged into existing functions.
 */
package a.a.l;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LocomotiveFunctionTemplateTest {

    private static LocomotiveFunctionTemplate template() {
        LocomotiveFunctionTemplate template = new LocomotiveFunctionTemplate("BR-218", "BR 218");
        // Entries are added out of number order, 2, then 0, then 1, so the tests can show that
        // results come out ordered by function number.
        template.addEntry(new LocomotiveFunctionTemplateEntry(2, "Horn", LocomotiveFunctionType.HORN, LocomotiveFunctionMode.MOMENTARY));
        template.addEntry(new LocomotiveFunctionTemplateEntry(0, "Light", LocomotiveFunctionType.LIGHT, LocomotiveFunctionMode.TOGGLE));
        // The hidden custom entry with number 1 and no mode must be left out of both results.
        LocomotiveFunctionTemplateEntry hidden = new LocomotiveFunctionTemplateEntry(1, "Hidden", LocomotiveFunctionType.CUSTOM, null);
        hidden.setVisible(false);
        template.addEntry(hidden);
        return template;
    }

    @Test
    void createsVisibleFunctionsInOrder() {
        List<LocomotiveFunction> functions = template().createLocomotiveFunctions();

        // Three entries minus the hidden one leave two functions: Light with number 0 first, then
        // Horn with number 2.
        assertEquals(2, functions.size());
        assertEquals("Light", functions.get(0).getName());
        assertEquals(2, functions.get(1).getNumber());
    }

    @Test
    void applyKeepsTheStationAssociationsOfExistingFunctions() {
        List<LocomotiveFunction> existing = List.of(new LocomotiveFunction(0, 1, 1), new LocomotiveFunction(2, 10, 1));

        // The existing function number 2 carries 10 as its type. After applying, it takes the
        // template's name Horn and mode MOMENTARY but must keep the 10.
        List<LocomotiveFunction> applied = template().applyToExistingFunctions(existing);

        assertEquals(2, applied.size());
        assertEquals("Horn", applied.get(1).getName());
        assertEquals(Integer.valueOf(10), applied.get(1).getType());
        assertEquals(LocomotiveFunctionMode.MOMENTARY, applied.get(1).getMode());
    }
}
