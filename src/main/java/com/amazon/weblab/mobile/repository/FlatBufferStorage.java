package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.FlatBufferTreatmentAssignment;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.model.flatbuffer.Assignment;
import com.amazon.weblab.mobile.model.flatbuffer.Assignments;
import com.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

/**
 * An implementation of {@link FileStorage}.
 * It stores weblab assignments using a {@link Assignment}.
 */
public class FlatBufferStorage extends FileStorage {
    /**
     * Public constructor for the {@link FlatBufferStorage}.
     *
     * @param directory input directory where the backup data should be
     * @param fileName  name of the backup file
     */
    public FlatBufferStorage(final String directory, final String fileName) {
        super(directory, fileName);
    }

    /**
     * Load the contents of the weblab assignments from the back file in Flat Buffers format.
     *
     * @return both session informations and weblab assignments
     * @throws IOException if the reading fails or the file is not found
     */
    public final StorageEntity loadStorageEntityFromFlatBuffers() throws IOException {
        // Opening read-only throws FileNotFoundException, an IOException, when the file is
        // missing. Once it is open, the finally block closes the channel and the file, also when
        // parsing fails.
        final RandomAccessFile file = new RandomAccessFile(mFile, "r");
        FileChannel channel = null;

        try {
            channel = file.getChannel();
            final ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());

            // After the read, flip() sets the limit to the bytes read and rewinds to 0, so the
            // root table is found from the start. The cast binds the call to Buffer.flip(), which
            // every runtime has.
            channel.read(buffer);
            ((Buffer) buffer).flip();

            final Assignments assignments = Assignments.getRootAsAssignments(buffer);

            final int treatmentArrayLength = assignments.treatmentsLength();
            final HashMap<String, TreatmentAssignment> treatmentAssignmentHashMap = new HashMap<String, TreatmentAssignment>();
            for (int i = 0; i < treatmentArrayLength; i++) {
                final Assignment treatment = assignments.treatments(i);
                // Entries are keyed by the name stored in each record; a name that repeats keeps
                // the later record.
                treatmentAssignmentHashMap.put(treatment.name(), new FlatBufferTreatmentAssignment(treatment));
            }

            return new StorageEntity(
                    assignments.applicationVersion(),
                    new SessionInfo(
                            assignments.sessionId(),
                            assignments.marketplaceId()
                    ),
                    treatmentAssignmentHashMap
            );
        } finally {
            if (channel != null) {
                channel.close();
            }

            file.close();
        }
    }

    @Override
    public StorageEntity readBackup() throws IOException, RuntimeException {
        // A missing backup gives an IOException with no message.
        if (!hasBackup()) {
            throw new IOException();
        }

        // Only IndexOutOfBoundsException becomes an IOException; other runtime failures from
        // parsing reach the caller unchanged.
        try {
            return loadStorageEntityFromFlatBuffers();
        } catch (final IndexOutOfBoundsException ignored) {
            // When an IndexOutOfBoundsException occurs, it means that the flat buffer cannot
            // be parsed according to the current flat buffer definition.
            throw new IOException("Error while reading data in flatbuffer format");
        }
    }

    @Override
    public void writeBackup(final StorageEntity assignmentsEntity) throws IOException, RuntimeException {
        // The builder starts with capacity 0 and grows as data is added. Strings are created
        // before startTable because the builder does not allow building another object while a
        // table is open.
        final FlatBufferBuilder builder = new FlatBufferBuilder(0);

        // The map keys are not written. Each record carries its own name from mWeblab, and loading
        // keys the map by that stored name.
        final TreatmentAssignment[] treatmentAssignmentsArray = new TreatmentAssignment[assignmentsEntity.mTreatments.size()];

        final Set<Entry<String, TreatmentAssignment>> entrySet = assignmentsEntity.mTreatments.entrySet();

        Iterator<Entry<String, TreatmentAssignment>> entries = entrySet.iterator();
        int count = 0;
        while (entries.hasNext()) {
            treatmentAssignmentsArray[count++] = entries.next().getValue();
        }

        int i = 0;
        final int[] treatments = new int[treatmentAssignmentsArray.length];
        for (final TreatmentAssignment treatmentAssignment : treatmentAssignmentsArray) {
            final int weblabOffset = builder.createString(treatmentAssignment.mWeblab);
            final int versionOffset = builder.createString(treatmentAssignment.getVersion());
            final int treatmentOffset = builder.createString(treatmentAssignment.getTreatment());

            // A table with 8 field slots. The slot index, not the call order, decides the field,
            // so the add calls may run in any order. Slot 4 is never set. A value equal to its
            // default (offset 0, 0L, false) is left out of the buffer and reads back as that
            // default.
            builder.startTable(8);
            builder.addOffset(0, weblabOffset, 0);
            builder.addOffset(2, versionOffset, 0);
            builder.addOffset(1, treatmentOffset, 0);
            builder.addLong(3, treatmentAssignment.getKeepInCacheDateInMillis(), 0L);
            builder.addBoolean(5, treatmentAssignment.canTrigger(), false);
            builder.addBoolean(6, true, false);
            builder.addBoolean(7, treatmentAssignment.isLocked(), false);
            treatments[i] = builder.endTable();
            i ++;
        }

        final int applicationVersionOffset = builder.createString(assignmentsEntity.mApplicationVersion);
        final int sessionIdOffset = builder.createString(assignmentsEntity.mSessionInfo.mSessionId);
        final int marketplaceIdOffset = builder.createString(assignmentsEntity.mSessionInfo.mMarketplaceId);

        // Offsets are prepended, so the vector is filled from the last element backwards.
        builder.startVector(4, treatments.length, 4);
        // Example: treatments {a, b, c} are added as c, b, a, so reading index 0 yields a again.
        for (int j = treatments.length - 1; j >= 0; j--) {
            builder.addOffset(treatments[j]);
        }
        final int treatmentsVector = builder.endVector();

        // The root table has 4 slots. Its strings and the vector are finished above because no
        // other object may be built while this table is open.
        builder.startTable(4);
        builder.addOffset(3, treatmentsVector, 0);
        builder.addOffset(2, marketplaceIdOffset, 0);
        builder.addOffset(1, sessionIdOffset, 0);
        builder.addOffset(0, applicationVersionOffset, 0);
        final int assignments = builder.endTable();

        builder.finish(assignments);

        final ByteBuffer buffer = builder.dataBuffer();

        // Write to a temporary file first, then move it over the backup file.
        final File tmpFile = new File(mDirectory, mFile.getName() + System.currentTimeMillis() + ".tmp");
        try (FileChannel channel = new FileOutputStream(tmpFile).getChannel()) {
            channel.write(buffer);
            // A failed rename raises an IOException.
            if (!tmpFile.renameTo(mFile)) {
                throw new IOException("Cannot rename the temporary file to backup file.");
            }
        }
    }
}
