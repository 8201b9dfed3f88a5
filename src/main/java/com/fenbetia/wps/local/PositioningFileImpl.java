package com.fenbetia.wps.local;

import com.fenbetia.spi.cell.GSMTower;
import com.fenbetia.spi.cell.LTETower;
import com.fenbetia.spi.cell.UMTSTower;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Represents a positioning file
 */
public final class PositioningFileImpl extends PositioningFile {
    /**
     * Constructs a <code>Positioning file</code>. The file is not mapped into memory
     * until <code>open()</code> is called.
     *
     * @param realm    the realm for this file, which must be the same as the realm in the
     *                 file parameter
     * @param path     the path of the positioning file in the file system
     */
    PositioningFileImpl(String realm, String path) {
        _realm = realm;
        _path  = path;
    }

    /**
     * Opens a positioning file and maps it into memory
     *
     * @throws IOException  if there is a problem opening the file 
     */
    @Override
    public void open() throws IOException {
        // Opening an already open file does nothing and keeps the current mapping.
        if (isOpen()) return;

        ByteBuffer buffer   = null;
        RandomAccessFile randomAcessFile = null;

        try {
            // The file is opened read-only. The mapping stays valid after the file and channel are
            // closed in the finally block.
            randomAcessFile = new RandomAccessFile(new File(_path), "r");

            FileChannel roChannel = randomAcessFile.getChannel();
            
			// A single mapping holds at most Integer.MAX_VALUE bytes, so the size must fit in an
			// int. Multi-byte values are read little-endian.
			buffer = roChannel.map(FileChannel.MapMode.READ_ONLY, 0,
                                   Slab.checkInt(roChannel.size()))
                              .order(ByteOrder.LITTLE_ENDIAN);

            // Marks position 0 before chooseReader reads the 4-byte format code.
            buffer.mark();
            assert buffer.isDirect();
        } finally {
            if (randomAcessFile != null) {
            	try{
            		randomAcessFile.close();
            	}
            	catch(IOException ex)
            	{
            		_logger.error("problem closing file");
            	}
            }
        }

        // The reader is chosen only on the first open. Reopening after close() keeps it and
        // replaces only _buffer.
        if( _reader==null)
        {
        	// If this throws, _buffer stays null and isOpen() remains false.
        	_reader = chooseReader(buffer);
        }
        
        // Wraps from bit 0, regardless of how far chooseReader advanced the byte position.
        _buffer = BitBuffer.wrap(buffer, 0);
        
    }

    /**
     * Closes a positioning file and frees file in memory
     */
    @Override
    public void close() {
        // Only the reference is dropped, which makes isOpen() false. The mapping is released when
        // it is garbage collected.
        _buffer = null;
    }

    /**
     * @return     true iff the file is open
     * @see #open()
     */
    @Override
    public boolean isOpen() {
        return _buffer != null;
    }

    /**
     * Looks up a single Wi-fi access point
     *
     * @param mac      the access point's MAC
     * @return         the access point data, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    @Override
    public LocatedAccessPoint getAp(MAC mac)
            throws PositioningFileCorruptedException {
        // The assert runs only when assertions are enabled.
        assert isOpen();

        // Runtime errors from reading the buffer are logged and rethrown as the checked corruption
        // exception. The cause is not chained, so the log holds the original error.
        try {
            return _reader.getAp(mac, _buffer);
        } catch (RuntimeException re) {
            _logger.error("buffer error", re);

            throw new PositioningFileCorruptedException("AP lookup failed for " + mac.toString());
        }
    }

    /**
     * Looks up a single user Wi-fi access point
     *
     * @param mac      the access point's MAC
     * @return         the access point data, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    @Override
    public LocatedAccessPoint getUserAp(MAC mac)
            throws PositioningFileCorruptedException {
        assert isOpen();

        try {
            return _reader.getUserAp(mac, _buffer);
        } catch (RuntimeException re) {
            _logger.error("buffer error", re);

            throw new PositioningFileCorruptedException("user AP lookup failed for " +
                                                        mac.toString());
        }
    }

    /**
     * Looks up a single venue Wi-fi access point
     *
     * @param mac      the access point's MAC
     * @return         the access point data and floor id, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    @Override
    public Pair<LocatedAccessPoint, Integer> getVenueAp(MAC mac) throws PositioningFileCorruptedException {
        assert isOpen();

        try {
            return _reader.getVenueAp(mac, _buffer);
        } catch (RuntimeException re) {
            _logger.error("buffer error", re);
            throw new PositioningFileCorruptedException("venue AP lookup failed for " + mac.toString());
        }
    }
    
    /**
     * Looks up a single GSM cell tower
     *
     * @param cell     the cell to look up
     * @return         the cell tower, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    @Override
    public LocatedCellTower getCell(GSMTower cell)
    		throws PositioningFileCorruptedException {
        assert isOpen();

        try {
            return _reader.getCell(cell, _buffer);
        } catch (RuntimeException re) {
            _logger.error("buffer error", re);

            throw new PositioningFileCorruptedException("GSM tower lookup failed for " + cell.toString());
        }
    }

    /**
     * Looks up a single UMTS cell tower
     *
     * @param cell         the cell to look up
     * @param cellIdTolerance the tolerance on the cellID for the look up
     * @return             the cell tower, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    @Override
    public LocatedCellTower getCell(UMTSTower cell, int cellIdTolerance)
    		throws PositioningFileCorruptedException {
        assert isOpen();

        try {
            // The tolerance becomes an ID range: the adjacent global ID at -tolerance is the lower
            // bound and at +tolerance the upper bound.
            return _reader.getCell(cell, cell.getAdjacentCellGlobalId(-cellIdTolerance),
                                         cell.getAdjacentCellGlobalId(cellIdTolerance),
                                         _buffer);
        } catch (RuntimeException re) {
            _logger.error("buffer error", re);

            throw new PositioningFileCorruptedException("UMTS tower lookup failed for " + cell.toString());
        }
    }

    /**
     * Looks up a single LTE cell tower
     *
     * @param cell     the cell to look up
     * @return         the cell tower, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    @Override
    public LocatedCellTower getCell(LTETower cell)
            throws PositioningFileCorruptedException {
        assert isOpen();

        try {
            return _reader.getCell(cell, _buffer);
        } catch (RuntimeException re) {
            _logger.error("buffer error", re);

            throw new PositioningFileCorruptedException("LTE tower lookup failed for " + cell.toString());
        }
    }

    /**
     * Gets a<code>String</code> representation of this <code>Positioning file</code>
     * 
     * @return a <code>String</code> representation of this <code>Positioning file</code>
     */
    @Override
    public String toString() {
        return _path;
    }

    /**
     * Clones this <code>PositioningFile</code>, replacing the realm and path associated with this
     * <code>PositioningFile</code> with the given values
     *
     * @param realm    the realm
     * @param path     the path
     * @return         the cloned <code>PositioningFile</code>
     */
    @Override
    protected PositioningFile clone(String realm, String path) {
        // Returns a new file that has not been opened; nothing is copied from this instance.
        return new PositioningFileImpl(realm, path);
    }
    
    
	// picks the reader matching the format code at the start of the file
	private IPositioningFileReader chooseReader(ByteBuffer buffer) throws PositioningFileCorruptedException {
		
		// Both format codes are 4 bytes long, so one array fits either of them.
		byte[] formatCode  = new byte[WPS3_FORMAT.length];
		
		try {
			// Advances the buffer past the code, so the reader is built from the position just
			// after it. A file shorter than 4 bytes throws here and is reported as corruption.
			buffer.get(formatCode);
			if(Arrays.equals(formatCode, WPS2_FORMAT))
			{
				return new Wps2PositioningFileReaderImpl(buffer, _realm);
			}
			else if(Arrays.equals(formatCode, WPS3_FORMAT))
			{
				return new Wps3PositioningFileReaderImpl(buffer, _realm);
			}
		} catch (RuntimeException re) {
			
			 _logger.error("buffer error", re);

            throw new PositioningFileCorruptedException("problem checking file format");
		}
		// Reached when the code matches neither known format.
		throw new PositioningFileCorruptedException("unsupported format");
		
	}



    // fields
    private final static byte[]     WPS2_FORMAT
            = { (byte) 'W', (byte) 'P', (byte) 'S', (byte) '2' };
	private final static byte[]     WPS3_FORMAT
            = { (byte) 'W', (byte) 'P', (byte) 'S', (byte) '3' };
    private final Logger            _logger      = Logger.getLogger(PositioningFileImpl.class);
    private final String            _realm;
    private final String            _path;
    private       IPositioningFileReader       _reader;
    private       BitBuffer         _buffer;
}
