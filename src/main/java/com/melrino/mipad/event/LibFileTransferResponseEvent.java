/*
 * Carries a file transfer reply in public fields. The constructor takes resend_req before type,
 * the reverse of their field order, so check the argument order when calling it.
 */
package com.melrino.mipad.event;

public class LibFileTransferResponseEvent {

    public boolean accepted;
    public long f_index;
    public long f_last_seq;
    public int type;
    public int resend_req;

    public LibFileTransferResponseEvent(boolean accepted,long index, long f_last_seq,int resend_req, int type){
        this.accepted=accepted;
        this.f_index=index;
        this.f_last_seq=f_last_seq;
        this.type=type;
        this.resend_req=resend_req;
    }


}
