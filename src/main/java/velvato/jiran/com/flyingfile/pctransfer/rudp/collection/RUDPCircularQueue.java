/*
 * Queue of objects with first-in, first-out order. All methods are synchronized, so producer and
 * consumer threads can share one instance. Items occupy the slots from head for count positions,
 * wrapping around the array end.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.collection;

/**
 * 메세지 큐 (고정 크기로 시작하여 가득 차면 늘어나는 원형 큐)
 */
public class RUDPCircularQueue {
    private Object[] items;
    private int head = 0;
    private int count = 0;

    public RUDPCircularQueue(int nSize) {
        // A requested size of 0 or less becomes 1, so the array is never empty and the modulo
        // arithmetic below never divides by zero.
        items = new Object[nSize > 0 ? nSize : 1];
    }

    public synchronized void add(Object obj) {
        // When full, the array doubles and the items are unrolled in order from index 0. For
        // example, with capacity 2, head 1 and slots [B, A], the new array is [A, B, null, null]
        // and head becomes 0.
        if (count == items.length) {
            Object[] bigger = new Object[items.length * 2];
            for (int i = 0; i < count; i++) {
                bigger[i] = items[(head + i) % items.length];
            }
            items = bigger;
            head = 0;
        }
        // The next free slot is head plus count, wrapped by the array length.
        items[(head + count) % items.length] = obj;
        count++;
    }

    /** 큐가 비어 있으면 null */
    public synchronized Object remove() {
        if (count == 0) return null;
        Object obj = items[head];
        // Clears the slot so the queue holds no reference to an object it has handed out.
        items[head] = null;
        head = (head + 1) % items.length;
        count--;
        return obj;
    }

    public synchronized void clear() {
        // Empties the queue but keeps the current, possibly grown, capacity.
        for (int i = 0; i < items.length; i++) items[i] = null;
        head = 0;
        count = 0;
    }
}
