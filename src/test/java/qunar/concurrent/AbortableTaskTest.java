/*
 * Checks two things about AbortableTask: it calls its Abortable callback with done(true) after
 * running and with done(false) when cancelled before running, and it takes its name from a
 * Nameable callback or else from the callback's class name.
 */
package qunar.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AbortableTaskTest {
	private final List<Boolean> heard = new ArrayList<Boolean>();

	private class Callback implements Abortable {
		@Override
		public void done(boolean done) {
			heard.add(done);
		}
	}

	private class NamedCallback extends Callback implements Nameable {
		@Override
		public String getName() {
			return "named";
		}
	}

	private static final Runnable NOTHING = () -> {
	};

	@Test
	public void callbackHearsWhetherTheTaskRanOrWasCancelled() {
		AbortableTask<Void> ran = new AbortableTask<Void>(NOTHING, new Callback());
		ran.run();
		AbortableTask<Void> cancelled = new AbortableTask<Void>(NOTHING, new Callback());
		cancelled.cancel(false);
		cancelled.run();
		// heard keeps calls in order, so [true, false] means the cancelled task still reported,
		// with false, when run() was called on it.
		assertEquals(Arrays.asList(true, false), heard);
	}

	@Test
	public void nameComesFromANameableCallbackElseItsClass() {
		assertEquals("named", new AbortableTask<Void>(NOTHING, new NamedCallback()).getName());
		assertEquals(Callback.class.getName(), new AbortableTask<Void>(NOTHING, new Callback()).getName());
	}
}
