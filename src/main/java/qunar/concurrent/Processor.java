/*
 * Handles items in batches, receiving a whole list per call.
 */
package qunar.concurrent;

import java.util.List;

public interface Processor<Item> {
	
	public void process(List<Item> items);

}
