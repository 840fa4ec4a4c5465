/*
 * Checks three support packages: ThreadHelper's pool and main-thread posting, KeyedList lookup and
 * removal while iterators are active, and DatabaseConfiguration's need for a context. The list
 * helper builds KeyedList state by setting head, tail, keyIndex and size directly, so the tests
 * depend on those fields being linked consistently.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.sqlite.DatabaseConfiguration;
import collections.KeyedList;
import collections.Node;
import collections.NodeIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import threading.ThreadHelper;

/** The support packages threading, collections and app.sqlite. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportPackagesTest {
	/**
	 * Appends each key as a node whose value is the key in upper case. It links prev and next,
	 * moves tail, indexes the node by key and counts it, so "a" becomes a=A.
	 */
	static KeyedList list(String... keys) {
		KeyedList list = new KeyedList();
		for (String key : keys) {
			Node node = new Node(key, key.toUpperCase());
			node.prev = list.tail;
			if (list.tail == null)
				list.head = node;
			else
				list.tail.next = node;
			list.tail = node;
			list.keyIndex.put(key, node);
			list.size++;
		}
		return list;
	}

	@Test
	public void threadHelperRunsWorkOnPoolAndPostsToMain() throws Exception {
		ThreadHelper helper = ThreadHelper.getInstance();
		// getInstance must return the same helper every time.
		assertSame(helper, ThreadHelper.getInstance());
		assertTrue(helper.isMainThread());

		AtomicReference<String> worker = new AtomicReference<>();
		AtomicReference<Boolean> workerIsMain = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		// The task runs on a pool thread whose name starts with "thread_dispatcher_". There,
		// isMainThread is false.
		helper.execute(() -> {
			worker.set(Thread.currentThread().getName());
			workerIsMain.set(helper.isMainThread());
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(worker.get().startsWith("thread_dispatcher_"));
		assertFalse(workerIsMain.get());

		List<Thread> ran = new ArrayList<>();
		// post only queues the task on the main looper. It runs when the looper is idled, and must
		// run on the looper's own thread.
		helper.post(() -> ran.add(Thread.currentThread()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Looper.getMainLooper().getThread(), ran.get(0));
	}

	@Test
	public void keyedListFindsAndRemovesWhileIterating() {
		KeyedList list = list("a", "b", "c");
		assertEquals("B", list.findNode("b").value);
		assertEquals("[a=A, b=B, c=C]", list.toString());
		// Two lists built separately from the same keys must compare equal, so equality goes by
		// content.
		assertEquals(list("a", "b", "c"), list);

		Iterator it = list.iterator();
		NodeIterator nodes = new NodeIterator(list);
		// A NodeIterator made directly is registered by hand in list.iterators. After b is
		// removed, it still steps to c.
		list.iterators.put(nodes, Boolean.FALSE);
		assertEquals("a", ((Node) it.next()).key);
		assertEquals("a", ((Node) nodes.next()).key);
		assertEquals("B", list.removeNode("b"));
		assertEquals("c", ((Node) it.next()).key);
		assertFalse(it.hasNext());
		assertEquals("c", ((Node) nodes.next()).key);
		assertEquals(2, list.size);
		assertNull(list.findNode("b"));
		assertNull(list.removeNode("b"));

		// removing the node an iterator stands on, and the last one it would reach
		Iterator rest = list.iterator();
		NodeIterator first = new NodeIterator(list);
		list.iterators.put(first, Boolean.FALSE);
		first.next();
		// Removing the node the iterator stands on must not stop it: next still yields c.
		assertEquals("A", list.removeNode("a"));
		assertEquals("c", ((Node) first.next()).key);
		assertEquals("C", list.removeNode("c"));
		// rest was created before a and c were removed and never advanced. With the list empty it
		// reports no next, and head and tail are both null.
		assertFalse(rest.hasNext());
		assertNull(list.head);
		assertNull(list.tail);
	}

	@Test(expected = NullPointerException.class)
	public void databaseConfigurationNeedsContext() {
		// A null context must fail at once with NullPointerException.
		new DatabaseConfiguration(null, "db", null, false, false);
	}
}
