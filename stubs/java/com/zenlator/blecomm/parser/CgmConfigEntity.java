package com.zenlator.blecomm.parser;

/**
 * Stand-in (see README): a transmitter's default parameters that CgmParser fills, one setter for
 * each of the first 40 of the 41 values, in their order.
 */
public interface CgmConfigEntity {
    void setEt(float et);

    void setCf(float cf);

    void setOfs(float ofs);

    void setCf1(float cf1);

    void setCf2(float cf2);

    void setCf3(float cf3);

    void setCf4(float cf4);

    void setCf5(float cf5);

    void setCfh2(float cfh2);

    void setCfh3(float cfh3);

    void setCfh4(float cfh4);

    void setOfs1(float ofs1);

    void setOfs2(float ofs2);

    void setOfs3(float ofs3);

    void setOfs4(float ofs4);

    void setOfs5(float ofs5);

    void setOfsh2(float ofsh2);

    void setOfsh3(float ofsh3);

    void setOfsh4(float ofsh4);

    void setIb(float ib);

    void setIrd(float ird);

    void setInl1(float inl1);

    void setInl0(float inl0);

    void setCfls(float cfls);

    void setCfus(float cfus);

    void setSfl(float sfl);

    void setSfu(float sfu);

    void setRl(float rl);

    void setRu(float ru);

    void setRns(float rns);

    void setRr(float rr);

    void setRrf(float rrf);

    void setRrcsh(float rrcsh);

    void setRrcph(float rrcph);

    void setRrsc(float rrsc);

    void setIl(float il);

    void setIu(float iu);

    void setIr(float ir);

    void setIrf(float irf);

    void setIrsc(float irsc);
}
