package draroVio;

/**
 * Marker type with no methods; MonitorClient implements it.
 */
public interface ClientMarker {
	/* no method */
}
