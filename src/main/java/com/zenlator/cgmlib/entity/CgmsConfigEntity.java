/*
 * Receives sensor configuration from the blecomm parser through the CgmConfigEntity interface but
 * keeps only one value: setEt stores its argument in expirationTime. Every other setter has an
 * empty body, so the parser can call the full set without effect and those values are discarded.
 */
package com.zenlator.cgmlib.entity;

import com.zenlator.blecomm.parser.CgmConfigEntity;

public class CgmsConfigEntity implements CgmConfigEntity {
    public float expirationTime;

    public CgmsConfigEntity() {
    }

    /**
     * expirationTime holds the value exactly as parsed, with no unit conversion, and stays 0 if
     * setEt is never called.
     */
    @Override
    public void setEt(float et) {
        this.expirationTime = et;
    }

    /**
     * This setter and every one after it exist only to satisfy the interface; keeping any of these
     * values requires a new field and a body in its setter.
     */
    @Override
    public void setCf(float cf) {
    }

    @Override
    public void setCf1(float cf1) {
    }

    @Override
    public void setCf2(float cf2) {
    }

    @Override
    public void setCf3(float cf3) {
    }

    @Override
    public void setCf4(float cf4) {
    }

    @Override
    public void setCf5(float cf5) {
    }

    @Override
    public void setCfh2(float cfh2) {
    }

    @Override
    public void setCfh3(float cfh3) {
    }

    @Override
    public void setCfh4(float cfh4) {
    }

    @Override
    public void setOfs(float ofs) {

    }

    @Override
    public void setOfs1(float ofs1) {
    }

    @Override
    public void setOfs2(float ofs2) {
    }

    @Override
    public void setOfs3(float ofs3) {
    }

    @Override
    public void setOfs4(float ofs4) {
    }

    @Override
    public void setOfs5(float ofs5) {
    }

    @Override
    public void setOfsh2(float ofsh2) {
    }

    @Override
    public void setOfsh3(float ofsh3) {
    }

    @Override
    public void setOfsh4(float ofsh4) {
    }

    @Override
    public void setIb(float ib) {
    }

    @Override
    public void setIrd(float ird) {
    }

    @Override
    public void setInl1(float inl1) {
    }

    @Override
    public void setInl0(float inl0) {
    }

    @Override
    public void setCfls(float cfls) {
    }

    @Override
    public void setCfus(float cfus) {
    }

    @Override
    public void setSfl(float sfl) {
    }

    @Override
    public void setSfu(float sfu) {
    }

    @Override
    public void setRl(float rl) {
    }

    @Override
    public void setRu(float ru) {
    }

    @Override
    public void setRns(float rns) {
    }

    @Override
    public void setRr(float rr) {
    }

    @Override
    public void setRrf(float rrf) {
    }

    @Override
    public void setRrcsh(float rrcsh) {
    }

    @Override
    public void setRrcph(float rrcph) {
    }

    @Override
    public void setRrsc(float rrsc) {
    }

    @Override
    public void setIl(float il) {
    }

    @Override
    public void setIu(float iu) {
    }

    @Override
    public void setIr(float ir) {
    }

    @Override
    public void setIrf(float irf) {
    }

    @Override
    public void setIrsc(float irsc) {
    }
}
