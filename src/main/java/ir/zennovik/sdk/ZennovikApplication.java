/*
 * Keeps a static registry of document manipulators by name and hands them out sorted by getOrder.
 */
package ir.zennovik.sdk;

import ir.zennovik.sdk.xmlmanipulators.ManipulatorInterface;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ZennovikApplication {

    /**
     * Keyed by name, so registering a manipulator again replaces the earlier one.
     */
    private static final Map<String, ManipulatorInterface> codeManipulators = new LinkedHashMap<>();

    public static void registerCodeManipulator(ManipulatorInterface manipulator) {
        codeManipulators.put(manipulator.getName(), manipulator);
    }

    public static List<ManipulatorInterface> getCodeManipulators() {
        // The sort is stable, and re-putting an existing key keeps its slot in the LinkedHashMap.
        // For example, registering A(2), then B(1), then A again as A'(2) gives [B, A'].
        return codeManipulators.values().stream().sorted(Comparator.comparingInt(ManipulatorInterface::getOrder)).collect(Collectors.toList());
    }
}
