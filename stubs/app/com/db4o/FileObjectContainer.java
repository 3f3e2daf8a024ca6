/*
 * Stand-in for db4o's embedded file container: the working part of the db4o replacement (see
 * Db4oEmbedded). The objects live in memory; commit writes them all to the file with Java serialization
 * (write to a temporary file, then rename), rollback returns to the objects of the last commit, and
 * opening a container reads the file back. Objects keep their identity within one container: store of
 * an object already held updates it, delete removes that instance.
 */
package com.db4o;

import com.db4o.ext.ExtObjectContainer;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Keeps every stored object as a live reference in memory and serializes the whole list on each
 * commit. db4o writes an object's state when store is called for it; here the file instead gets
 * whatever fields the held instances have at commit time. Every stored object and its field values
 * must also be Serializable, unlike in db4o, or commit fails with IllegalStateException.
 */
class FileObjectContainer implements ExtObjectContainer {

    private final File mFile;
    /** the objects as of the last commit (or as read from the file) */
    private List<Object> mCommitted;
    /** the objects including the changes since the last commit */
    private List<Object> mCurrent;
    private boolean mClosed;

    FileObjectContainer(String path) throws IOException, ClassNotFoundException {
        mFile = new File(path);
        mCommitted = read(mFile);
        mCurrent = new ArrayList<Object>(mCommitted);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> read(File file) throws IOException, ClassNotFoundException {
        if (!file.exists() || file.length() == 0) {
            return new ArrayList<Object>();
        }
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return new ArrayList<Object>((List<Object>) in.readObject());
        } finally {
            in.close();
        }
    }

    private void write() throws IOException {
        File dir = mFile.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File tmp = new File(mFile.getPath() + ".tmp");
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                out.writeObject(new ArrayList<Object>(mCurrent));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        if (!tmp.renameTo(mFile)) {
            tmp.delete();
            throw new IOException("cannot write " + mFile);
        }
    }

    private void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("the object container of " + mFile + " is closed");
        }
    }

    private int indexOf(Object obj) {
        for (int i = 0; i < mCurrent.size(); i++) {
            if (mCurrent.get(i) == obj) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized void store(Object obj) {
        checkOpen();
        if (obj == null) {
            throw new IllegalArgumentException("cannot store null");
        }
        // Storing an instance that is already held changes nothing here. Its edited fields reach
        // the file only at the next commit, which writes every held object whether or not store
        // was called again.
        if (indexOf(obj) < 0) {
            mCurrent.add(obj);
        }
    }

    @Override
    public synchronized void delete(Object obj) {
        checkOpen();
        int i = indexOf(obj);
        if (i >= 0) {
            mCurrent.remove(i);
        }
    }

    @Override
    public synchronized void commit() {
        checkOpen();
        try {
            write();
        } catch (IOException e) {
            throw new IllegalStateException("commit failed: " + e, e);
        }
        mCommitted = new ArrayList<Object>(mCurrent);
    }

    @Override
    public synchronized void rollback() {
        checkOpen();
        mCurrent = new ArrayList<Object>(mCommitted);
    }

    @Override
    public synchronized boolean close() {
        if (mClosed) {
            return false;
        }
        try {
            // Both lists hold the same instances, so editing a held object's fields, even followed
            // by store, leaves them equal and close writes nothing. db4o commits on close, so such
            // a store would reach its file.
            if (!mCurrent.equals(mCommitted)) {
                commit();
            }
        } finally {
            mClosed = true;
        }
        return true;
    }

    @Override
    public ExtObjectContainer ext() {
        return this;
    }

    @Override
    public synchronized boolean isClosed() {
        return mClosed;
    }

    @Override
    public synchronized <T> ObjectSet<T> query(Class<T> clazz) {
        checkOpen();
        ResultSet<T> result = new ResultSet<T>();
        for (Object o : mCurrent) {
            if (clazz.isInstance(o)) {
                result.add(clazz.cast(o));
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> ObjectSet<T> query(Predicate<T> predicate) {
        checkOpen();
        ResultSet<T> result = new ResultSet<T>();
        Class<?> extent = predicate.extentType();
        for (Object o : mCurrent) {
            if ((extent == null || extent.isInstance(o)) && predicate.match((T) o)) {
                result.add((T) o);
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> ObjectSet<T> queryByExample(Object template) {
        checkOpen();
        ResultSet<T> result = new ResultSet<T>();
        for (Object o : mCurrent) {
            if (matchesConstraint(template, o)) {
                result.add((T) o);
            }
        }
        return result;
    }

    @Override
    public Query query() {
        checkOpen();
        return new SodaQuery(this, null, null);
    }

    private synchronized List<Object> snapshot() {
        checkOpen();
        return new ArrayList<Object>(mCurrent);
    }

    /** A Class constraint keeps its instances, null keeps everything, any other object is an example. */
    private static boolean matchesConstraint(Object constraint, Object candidate) {
        if (constraint == null) {
            return true;
        }
        if (constraint instanceof Class) {
            return ((Class<?>) constraint).isInstance(candidate);
        }
        return matchesExample(constraint, candidate);
    }

    /**
     * True when candidate is of the example's class and equals it in every field the example has set
     * (not null, 0 or false); a set field holding a plain object is compared as an example in turn.
     */
    private static boolean matchesExample(Object example, Object candidate) {
        if (candidate == null || !example.getClass().isInstance(candidate)) {
            return false;
        }
        for (Class<?> c = example.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                Object expected;
                Object actual;
                try {
                    expected = f.get(example);
                    actual = f.get(candidate);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (isDefault(expected)) {
                    continue;
                }
                if (isSimple(expected)) {
                    if (!expected.equals(actual)) {
                        return false;
                    }
                } else if (!matchesExample(expected, actual)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isDefault(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Boolean) {
            return !((Boolean) value).booleanValue();
        }
        if (value instanceof Character) {
            return ((Character) value).charValue() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        return false;
    }

    private static boolean isSimple(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum || value instanceof Date
                || value.getClass().isArray();
    }

    private static Object fieldValue(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** A query result: a plain list of the objects found, in the container's order unless sorted. */
    private static class ResultSet<T> extends ArrayList<T> implements ObjectSet<T> {
        private static final long serialVersionUID = 1L;
    }

    /** A node of a query: the root (fieldName null) or the node of one field of the objects. */
    private static class SodaQuery implements Query {
        private final FileObjectContainer mContainer;
        private final SodaQuery mRoot;
        private final String mFieldName;
        /** root only: the constraints on the objects themselves */
        private final List<Object> mConstraints = new ArrayList<Object>();
        /** root only: field constraints, as {fieldName, value} */
        private final List<Object[]> mFieldConstraints = new ArrayList<Object[]>();
        /** root only: orderings, as {fieldName, Boolean descending}, first one first */
        private final List<Object[]> mOrderings = new ArrayList<Object[]>();

        SodaQuery(FileObjectContainer container, SodaQuery root, String fieldName) {
            mContainer = container;
            mRoot = root == null ? this : root;
            mFieldName = fieldName;
        }

        @Override
        public Query constrain(Object constraint) {
            if (mFieldName == null) {
                mConstraints.add(constraint);
            } else {
                mRoot.mFieldConstraints.add(new Object[] { mFieldName, constraint });
            }
            return this;
        }

        @Override
        public Query descend(String fieldName) {
            String path = mFieldName == null ? fieldName : mFieldName + "." + fieldName;
            return new SodaQuery(mContainer, mRoot, path);
        }

        @Override
        public Query orderAscending() {
            addOrdering(false);
            return this;
        }

        @Override
        public Query orderDescending() {
            addOrdering(true);
            return this;
        }

        private void addOrdering(boolean descending) {
            if (mFieldName == null) {
                throw new IllegalStateException("order on a descendant (descend(field)) of the query");
            }
            mRoot.mOrderings.add(new Object[] { mFieldName, Boolean.valueOf(descending) });
        }

        private static Object pathValue(Object obj, String path) {
            Object value = obj;
            for (String name : path.split("\\.")) {
                if (value == null) {
                    return null;
                }
                value = fieldValue(value, name);
            }
            return value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> ObjectSet<T> execute() {
            final SodaQuery root = mRoot;
            ResultSet<T> result = new ResultSet<T>();
            for (Object o : mContainer.snapshot()) {
                boolean keep = true;
                for (Object c : root.mConstraints) {
                    keep = keep && matchesConstraint(c, o);
                }
                for (Object[] fc : root.mFieldConstraints) {
                    Object v = pathValue(o, (String) fc[0]);
                    keep = keep && (fc[1] == null ? v == null : fc[1].equals(v));
                }
                if (keep) {
                    result.add((T) o);
                }
            }
            if (!root.mOrderings.isEmpty()) {
                Collections.sort(result, new Comparator<T>() {
                    @Override
                    public int compare(T a, T b) {
                        for (Object[] ordering : root.mOrderings) {
                            int c = compareValues(pathValue(a, (String) ordering[0]), pathValue(b, (String) ordering[0]));
                            if (((Boolean) ordering[1]).booleanValue()) {
                                c = -c;
                            }
                            if (c != 0) {
                                return c;
                            }
                        }
                        return 0;
                    }
                });
            }
            return result;
        }

        /** null first; Comparable values by their order, anything else by its text */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private static int compareValues(Object a, Object b) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            if (a instanceof Comparable && a.getClass().isInstance(b)) {
                return ((Comparable) a).compareTo(b);
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
