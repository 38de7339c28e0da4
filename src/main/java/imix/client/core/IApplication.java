/*
 * Declares an empty interface with no methods for implementers to provide.
 */
package imix.client.core;

public interface IApplication
{
    
}
