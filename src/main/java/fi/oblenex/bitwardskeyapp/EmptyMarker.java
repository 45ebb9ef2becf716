package fi.oblenex.bitwardskeyapp;

// Marker class passed to the service registry
public final class EmptyMarker {
}
