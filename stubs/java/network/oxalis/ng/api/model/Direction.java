// Stand-in for the host server library's message direction (not served by any registry).
package network.oxalis.ng.api.model;

public enum Direction {
    IN, OUT
}
