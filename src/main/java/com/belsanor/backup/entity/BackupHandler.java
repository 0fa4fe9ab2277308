package com.belsanor.backup.entity;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.transport.Transport;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base for one kind of backed-up data. The type passed to the constructor is fixed for the
 * handler's lifetime, because nothing else assigns it.
 */
public abstract class BackupHandler {

	// Entity type. Must be filled by subclasses.
	private EntityType type = null;

	// Context. Must be filled by subclasses.
	protected Context context;

	public BackupHandler(EntityType type, Context context) {
		this.type = type;
		this.context = context;
	}

	public final EntityType getType() {
		return type;
	}

	/**
	 * Uses the enum's own text, so a handler built with a null type throws here.
	 */
	public String getTypeName() {
		return type.toString();
	}

	/**
	 * Returns an estimated size of data contained in local storage.
	 */
	public abstract long estimateSize(Transport transport, boolean compress, String password);

	public abstract String getName();

	public abstract ArrayList listItems(Transport transport, boolean compress, String password);

	public abstract void removeItem(long id);

	/**
	 * Are there any reasons to back up given entity from given transport ?
	 */
	public abstract boolean accepts(TransportType transportType);

	/**
	 * Back up this entity to specified transport
	 *
	 * @throws java.io.IOException
	 */
	public abstract void backup(Transport transport, boolean compress, String password, ProgressListener progressListener, int entityIndex) throws IOException;

	/**
	 * Restore this entity using given transport.
	 *
	 * @throws java.io.IOException
	 * @throws android.os.RemoteException
	 * @throws android.content.OperationApplicationException
	 */
	public abstract void restore(Transport transport, boolean compress, String password, ProgressListener progressListener, BackupMeta meta, String nextEntity) throws OperationApplicationException, RemoteException, IOException;

}
