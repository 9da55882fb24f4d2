/*
 * Holds a packet id with its raw bytes and turns them into a wObject carrying an ID number field
 * and a DATA bytes field.
 */
package ru.p5277.controller.base.data;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class Datapacket
{
    private long id;
    private byte[] data;

    // ID:n, DATA:a
    public Datapacket(long l_id, byte[] l_data)
    {
        id=l_id;
        data=l_data;
    }

    public long get_id() { return id; }
    /**
     * Returns the stored array itself, so a caller that writes to it changes the packet's bytes.
     */
    public byte[] get_data() { return data; }

    //Conversion
    public wObject get_wobjs()
    {
        wObject result=new wObject();
        result.add(new wNumber(wDict.ID,id));
        result.add(new wBytes(wDict.DATA,data));
        return result;
    }

}
