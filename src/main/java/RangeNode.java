/**
 * Doubly linked key and value nodes drawn from a fixed pool of 1024 that initPool must fill before
 * the first acquire; acquire pops and resets the node at poolTop, and release pushes a node back.
 * A list starts at a head node that count includes and findByKey skips. update adds, merges or
 * frees the entry for one key.
 */
public final class RangeNode implements FontTables {
   RangeNode prev;
   RangeNode next;
   byte flag;

   int key;
   int value;
   
   static RangeNode acquire()
   {
     // poolTop indexes the top free node; 1024 acquires without a release leave it at -1, and the
     // next acquire throws ArrayIndexOutOfBoundsException.
     RangeNode node = pool[poolTop--];
     node.reset();
     return node;
   }
    
   final void release()
   {
     poolTop++;
     pool[poolTop] = this;
   }

   private RangeNode() {
      reset();
   }
   
   final void reset() {
      prev = null;
      next = null;
      flag = 0;
      key = 0;
      value = 0;
   }
    
   final void unlink() {
		if (null != prev) {
		   prev.next = next;
		}
		if (null != next) {
		   next.prev = prev;
		}
		next = null;
		prev = null;
   }
    
   final void insertAfter(RangeNode node) {
		if (null != next) {
			next.prev = node;
		   node.next = next;
		}
		next = node;
		node.prev = this;
   }
    
   final int count() {
		int i = 0;
		for (RangeNode node = this; null != node; node = node.next)
		  i++;
		return i;
   }
    
   final RangeNode nodeAt(int i) {
		RangeNode node = null;
		if (i < 0) return null;
		node = this;
		for (int j = 0; j < i; j++) node = node.next;
		return node;
   }
    
   /**
    * Returns this node on an exact match, null when the key is below this node's key, and
    * otherwise the last node before one whose key is larger; keys 1, 3, 7 with target 5 give the
    * node keyed 3.
    */
   private RangeNode findAtOrBefore(int key) {
      RangeNode node = null;
      if (this.key == key) return this;
      if (this.key > key) return null;
      for (node = this; node.next != null; node = node.next) {
         if (node.next.key > key)
             return node;
      }
      return node;
   }
    
   final RangeNode findFirstNotBelow(int key) {
		RangeNode node = null;
		for (node = this; null != node; node = node.next) {
		   if (null == node.next) return node;
		   if (node.next.key >= key) return node;
		}
		return node;
   }
    
   static void update(RangeNode head, int key, int min, int delta) {
       RangeNode node = null;
       RangeNode node2 = null;
       if (head == null) return;
       // A key below the head's key is placed straight after the head, and only when delta is
       // positive; otherwise nothing changes.
       if (key < head.key) {
          if (delta > 0) {
              node = acquire();
              node.key = key;
              node.value = delta;
              head.insertAfter(node);
          }
       }
       else {
         node = head.findAtOrBefore(key);
         // A matching key has its value merged through GameCanvas.combineValue, and a result of
         // zero or less unlinks the node and returns it to the pool.
         if (node.key == key) {
             node.value = GameCanvas.combineValue(node.value, min, delta);
             if (node.value <= 0) {
                 node.unlink();
                 node.release();
              }
          }
         else if (delta > 0) {
              node2 = acquire();
              node2.key = key;
              node2.value = delta;
              node.insertAfter(node2);
          }
      }
   }

   final RangeNode findByKey(int key) {
      RangeNode node = null;
      node = this.next;
      while(node != null) {
         if (node.key == key) return node;
         node = node.next;
      }
       return null;
   }

    static RangeNode pool[] = null;
    static int poolTop = 0;
    
    static void initPool() {
      pool = new RangeNode[1024];
      poolTop=1023;
      for (int i = 0; i < 1024; i++) {
         pool[i] = new RangeNode();
      }
    }
}
