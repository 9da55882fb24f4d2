/*
 * FIFO store of values held in memory under a size limit, with a data file and an index file named
 * for spilling values to disk. add measures sizes through a static Instrumentation and passes the
 * oldest entries to push_to_disk until the new value fits. pool takes the oldest entry in memory,
 * or calls pool_from_disk when memory is empty. Both lock the in-memory queue, so they run one at
 * a time.
 */
package ru.p5277.controller.base.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TemoraryStorage<V> {  
    /**
     * Source of object sizes for add and push_to_disk; it has to be assigned before add runs.
     */
    private static volatile Instrumentation _instrumentation;

    /**
     * Fixed 8-byte index record: the offset and then the length, each a big-endian 32-bit int.
     */
    private class Index {
        public static final int LENGTH = 8;
        
        private int offset;
        private int length;
        
        public Index(int l_offset, int l_length) {
            offset = l_offset;
            length = l_length;
        }
        
        /**
         * Reads one record; a short read, including end of stream, throws.
         */
        public Index(InputStream l_is) throws Exception {
            byte[] data = new byte[LENGTH];
            if (LENGTH != l_is.read(data)) {
                throw new Exception("Error reading index"); 
            }
            // Rebuilds each int with the most significant byte first, masking with 0xFF to stop
            // sign extension; for example, bytes 00 00 01 02 give 258.
            offset = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            length = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        }
        
        public void write(OutputStream l_os) throws IOException {
            byte[] data = new byte[LENGTH];
            // Inverse of the reading constructor: 258 is written as 00 00 01 02.
            data[0] = (byte)((offset >> 24) & 0xFF);
            data[1] = (byte)((offset >> 16) & 0xFF);
            data[2] = (byte)((offset >> 8) & 0xFF);
            data[3] = (byte)(offset & 0xFF);
            data[4] = (byte)((length >> 24) & 0xFF);
            data[5] = (byte)((length >> 16) & 0xFF);
            data[6] = (byte)((length >> 8) & 0xFF);
            data[7] = (byte)(length & 0xFF);
            l_os.write(data);
        }

        public int get_offset() {
            return offset;
        }

        public int get_length() {
            return length;
        }
    }
    
    /**
     * The oldest value sits at the head; add and pool lock this object.
     */
    private ConcurrentLinkedQueue<V> ram_storage = new ConcurrentLinkedQueue<>();
    private File file_data, file_index;
    private int max_ram_size, max_file_size;
    
    /**
     * Data and index files share l_filename with .dat and .ind suffixes; the limits are compared
     * with Instrumentation.getObjectSize values, which are in bytes.
     */
    public TemoraryStorage(String l_filename, int l_max_ram_size, int l_max_file_size) {
        file_data = new File(l_filename + ".dat");
        file_index = new File(l_filename + ".ind");
        max_ram_size = l_max_ram_size;
        max_file_size = l_max_file_size;
    }
    
    public void add(V l_value) {
        synchronized(ram_storage) {
            // Removes values from the head while the queue's measured size exceeds the limit minus
            // the new value's size; the empty-queue check ends the loop even when one value alone
            // is over the limit.
            while (0 != ram_storage.size() && _instrumentation.getObjectSize(ram_storage) > (max_ram_size - _instrumentation.getObjectSize(l_value))) {
                push_to_disk(ram_storage.poll());
            }
            ram_storage.add(l_value);
        }
    }
    
    /**
     * Returns the oldest value in memory, or the result of pool_from_disk when memory is empty.
     */
    public V pool() {
        synchronized(ram_storage) {
            if (0 != ram_storage.size()) {
                return ram_storage.poll();
            }
            return pool_from_disk();
        }
    }

    private void push_to_disk(V l_value) {
        if ((0 != file_data.length()) && (file_data.length() + _instrumentation.getObjectSize(l_value) > max_file_size)) {
        }
    }
    
    private void free_disk(int l_req_length) throws IOException {
        try {
            Index index;
            int total_records_length = 0;
            FileInputStream fis = new FileInputStream(file_index);
            while (total_records_length < l_req_length) {
                index = new Index(fis);
                total_records_length += index.get_length();
            }
            fis.close();
            File _file_data = new File("_" + file_data.getName());
            int source_offset = 0;
            InputStream in = new BufferedInputStream(new FileInputStream(file_data));
            OutputStream out = new BufferedOutputStream (new FileOutputStream(_file_data));
            byte[] buffer = new byte[128];
            int _block_length;
            in.skip(total_records_length);
            while ((_block_length = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, _block_length);
                source_offset += _block_length;
            }
            out.flush();
            in.close();
            out.close();
            _file_data.renameTo(file_data);
            _file_data.delete();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }
    
    private V pool_from_disk() {
        return null;
    }
}
