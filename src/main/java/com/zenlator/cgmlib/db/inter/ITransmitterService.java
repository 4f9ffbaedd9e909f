/*
 * Declares the persistence callbacks for a transmitter record: add, update, a delete with no
 * arguments, and a read of the stored TransmitterEntity.
 */
package com.zenlator.cgmlib.db.inter;

import com.zenlator.cgmlib.entity.TransmitterEntity;

public interface ITransmitterService {
    public void onTransmitterAdd(TransmitterEntity transmitter);

    public void onTransmitterDelete();

    public TransmitterEntity getTransmitter();

    void onTransmitterUpdate(TransmitterEntity entity);
}
