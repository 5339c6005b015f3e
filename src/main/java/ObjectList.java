/**
 * Array-backed list of object references that starts with eight slots and grows to twice plus one
 * when full, for example 8 to 17. Lookup compares by identity, so an equal but distinct object is
 * not found and null never matches. remove shifts later items left and clears the freed slot.
 * first removes and returns index zero, giving null on an empty list.
 */
public final class ObjectList
{
    public       Object[]     items;
    public       int          size;

    public ObjectList()
    {
        this.items = new Object[8];
    }

    public void ensureCapacity(int capacity)
    {
        if (capacity > this.items.length)
        {
            Object[] grown = new Object[capacity];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }
    }

    public void add(Object o)
    {
        if (this.size == this.items.length) this.ensureCapacity(this.size * 2 + 1);
        this.items[this.size++] = o;
    }

    public int indexOf(Object o)
    {
        for (int i = 0; i < this.size; i++)
            if (o != null && this.items[i] == o) return i;
        return -1;
    }

    public boolean contains(Object o)
    {
        return this.indexOf(o) != -1;
    }

    public void remove(Object o)
    {
        int i = this.indexOf(o);
        if (i == -1) return;
        System.arraycopy(this.items, i + 1, this.items, i, --this.size - i);
        this.items[this.size] = null;
    }

    // takes the head off the list
    public Object first()
    {
        Object head = this.items[0];
        this.remove(head);
        return head;
    }
}
