package org.qualetec.oligotm;

/**
 * Melting temperature and stability of oligonucleotides (the oligotm part of primer3).
 *
 * <p>Nearest-neighbour Tm with the tables of {@link ThermodynamicParameters} (Breslauer 1986,
 * SantaLucia 1998 or 2004), the salt corrections of {@link SaltCorrectionType}, divalent cations
 * as monovalent equivalents, DMSO and formamide corrections; a GC%-based formula for long
 * sequences. Errors give {@link TmResult#TM_ERROR}; nothing throws.</p>
 *
 * <p>Units: DNA in nM, salts and dNTP in mM, DMSO and formamide in % / M, temperatures in °C.</p>
 */
public final class OligoTm {

    private static final double T_KELVIN = 273.15;
    private static final double R = 1.987;
    private static final double ERROR = TmResult.TM_ERROR;

    private OligoTm() {
    }

    public static TmResult oligotm(String seq, double dnaConc, double saltConc, double divalentConc, double dntpConc) {
        return oligotm(seq, dnaConc, saltConc, divalentConc, dntpConc, 0.0, 0.6, 0.0,
                TmMethod.SANTALUCIA_AUTO, SaltCorrectionType.SANTALUCIA, 0.0);
    }

    /**
     * Nearest-neighbour Tm of a sequence against its exact complement.
     *
     * @param annealingTemp when above 0, {@link TmResult#bound} is the fraction bound at this temperature
     */
    public static TmResult oligotm(String seq, double dnaConc, double saltConc, double divalentConc, double dntpConc,
                                   double dmsoConc, double dmsoFact, double formamideConc, TmMethod tmMethod,
                                   SaltCorrectionType saltCorrection, double annealingTemp) {
        String s = normalize(seq);
        double mono = divalentToMonovalent(divalentConc, dntpConc);
        if (s == null || s.length() < 2 || tmMethod == null || saltCorrection == null || mono == ERROR) {
            return TmResult.error();
        }
        double kMm = saltConc + mono;
        int len = s.length() - 1; // number of nearest-neighbour pairs
        int sym = symmetry(s);
        int[][] dhTable = ThermodynamicParameters.getDH(tmMethod);
        int[][] dsTable = ThermodynamicParameters.getDS(tmMethod);

        int dh = 0;
        int ds = 0;
        if (tmMethod == TmMethod.BRESLAUER_AUTO) {
            ds = 108;
        } else {
            if (sym == 1) {
                ds += 14;
            }
            boolean sl2004 = tmMethod == TmMethod.SANTALUCIA_2004;
            if (sl2004) { // initiation, then a penalty per terminal A·T pair
                dh += -2;
                ds += 57;
            }
            for (char end : new char[] {s.charAt(0), s.charAt(len)}) {
                if (end == 'A' || end == 'T') {
                    ds += sl2004 ? -69 : -41;
                    dh += sl2004 ? -22 : -23;
                } else if (!sl2004 && (end == 'G' || end == 'C')) {
                    ds += 28;
                    dh += -1;
                }
            }
        }
        for (int i = 0; i < len; i++) {
            int a = ThermodynamicParameters.baseToIndex(s.charAt(i));
            int b = ThermodynamicParameters.baseToIndex(s.charAt(i + 1));
            dh += dhTable[a][b];
            ds += dsTable[a][b];
        }
        double deltaH = dh * -100.0;
        double deltaS = ds * -0.1;
        double conc = dnaConc / (sym == 1 ? 1.0e9 : 4.0e9);
        if (!(conc > 0) || !(kMm > 0)) {
            return TmResult.error();
        }
        double logSalt = Math.log(kMm / 1000.0);
        double gc = gcFraction(s, 0, s.length());
        double tm;
        switch (saltCorrection) {
            case SCHILDKRAUT:
                tm = deltaH / (deltaS + R * Math.log(conc)) - T_KELVIN + 16.6 * Math.log10(kMm / 1000.0);
                break;
            case SANTALUCIA:
                deltaS += 0.368 * len * logSalt;
                tm = deltaH / (deltaS + R * Math.log(conc)) - T_KELVIN;
                break;
            default: // OWCZARZY: 2004 for monovalent ions, 2008 when Mg2+ dominates
                tm = owczarzy(deltaH / (deltaS + R * Math.log(conc)), gc, len + 1,
                        saltConc, divalentConc, dntpConc);
                break;
        }
        tm = tm - dmsoConc * dmsoFact + (0.453 * gc - 2.88) * formamideConc;

        double bound = 0.0;
        if (annealingTemp > 0) {
            double t = annealingTemp + T_KELVIN;
            double k = Math.exp(-(deltaH - t * deltaS) / (R * t));
            // Two-state equilibrium of the strands: f / (1 - f)^2 = x, with f = 0.5 at Tm.
            double x = sym == 1 ? 2 * k * dnaConc / 1.0e9 : k * dnaConc / 2.0e9;
            bound = x > 1e12 ? 1.0 : ((2 * x + 1) - Math.sqrt(4 * x + 1)) / (2 * x);
        }
        return new TmResult(tm, bound);
    }

    /** Nearest-neighbour Tm up to maxNnLength bases, the GC%-based formula beyond. */
    public static TmResult seqtm(String seq, double dnaConc, double saltConc, double divalentConc, double dntpConc,
                                 double dmsoConc, double dmsoFact, double formamideConc, int maxNnLength,
                                 TmMethod tmMethod, SaltCorrectionType saltCorrection, double annealingTemp) {
        String s = normalize(seq);
        if (s == null || tmMethod == null || saltCorrection == null) {
            return TmResult.error();
        }
        if (s.length() > maxNnLength) {
            return longSeqTm(s, 0, s.length(), saltConc, divalentConc, dntpConc, dmsoConc, dmsoFact, formamideConc);
        }
        return oligotm(s, dnaConc, saltConc, divalentConc, dntpConc, dmsoConc, dmsoFact, formamideConc,
                tmMethod, saltCorrection, annealingTemp);
    }

    /** Tm of seq[start, start+len) from its GC content (Bolton and McCarthy). */
    public static TmResult longSeqTm(String seq, int start, int len, double saltConc, double divalentConc,
                                     double dntpConc, double dmsoConc, double dmsoFact, double formamideConc) {
        String s = normalize(seq);
        double mono = divalentToMonovalent(divalentConc, dntpConc);
        if (s == null || mono == ERROR || start < 0 || len <= 0 || start + len > s.length()) {
            return TmResult.error();
        }
        double salt = saltConc + mono;
        if (!(salt > 0)) {
            return TmResult.error();
        }
        double gc = gcFraction(s, start, len);
        double tm = 81.5 - dmsoConc * dmsoFact + (0.453 * gc - 2.88) * formamideConc
                + 16.6 * Math.log10(salt / 1000.0) + 41.0 * gc - 600.0 / len;
        return TmResult.ofTm(tm);
    }

    /** Free energy of duplex formation in cal/mol (negative for a stable duplex). */
    public static double oligodg(String seq, TmMethod tmMethod) {
        String s = normalize(seq);
        if (s == null || tmMethod == null) {
            return ERROR;
        }
        int[][] dgTable = ThermodynamicParameters.getDG(tmMethod);
        double dg = 0.0;
        if (tmMethod != TmMethod.BRESLAUER_AUTO) {
            dg = 1960.0;
            for (char end : new char[] {s.charAt(0), s.charAt(s.length() - 1)}) {
                if (end == 'A' || end == 'T') {
                    dg += 50.0;
                }
            }
        }
        for (int i = 0; i + 1 < s.length(); i++) {
            dg -= dgTable[ThermodynamicParameters.baseToIndex(s.charAt(i))][ThermodynamicParameters.baseToIndex(s.charAt(i + 1))];
        }
        return dg;
    }

    /** {@link #oligodg} of the last len bases (of the whole sequence when it is shorter). */
    public static double endOligodg(String seq, int len, TmMethod tmMethod) {
        if (seq == null) {
            return ERROR;
        }
        int x = seq.length();
        return oligodg(x < len ? seq : seq.substring(x - len), tmMethod);
    }

    /** 1 when seq has even length and equals its own reverse complement, else 0. */
    public static int symmetry(String seq) {
        if (seq == null || seq.isEmpty() || seq.length() % 2 != 0) {
            return 0;
        }
        String s = seq.toUpperCase();
        for (int i = 0, j = s.length() - 1; i < j; i++, j--) {
            if (complement(s.charAt(i)) != s.charAt(j)) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Owczarzy salt correction of a Tm at 1 M Na+ (in K): the 2004 monovalent formula, or the 2008
     * formula for free Mg2+ (divalent minus dNTP) when sqrt([Mg2+])/[Mon+] is 0.22 or more.
     */
    private static double owczarzy(double tm1M, double gc, int nbp, double monoMm, double divalentMm, double dntpMm) {
        double mon = monoMm / 1000.0;
        double mg = Math.max(divalentMm - dntpMm, 0.0) / 1000.0;
        double ratio = mon > 0 ? Math.sqrt(mg) / mon : Double.POSITIVE_INFINITY;
        if (mg <= 0 || ratio < 0.22) {
            double ln = Math.log(mon);
            return 1.0 / (1.0 / tm1M + (4.29 * gc - 3.95) * 1e-5 * ln + 9.40e-6 * ln * ln) - T_KELVIN;
        }
        double a = 3.92e-5, b = -9.11e-6, c = 6.26e-5, d = 1.42e-5, e = -4.82e-4, f = 5.25e-4, g = 8.31e-5;
        if (ratio < 6.0) {
            double lnMon = Math.log(mon);
            a = 3.92e-5 * (0.843 - 0.352 * Math.sqrt(mon) * lnMon);
            d = 1.42e-5 * (1.279 - 4.03e-3 * lnMon - 8.03e-3 * lnMon * lnMon);
            g = 8.31e-5 * (0.486 - 0.258 * lnMon + 5.25e-3 * lnMon * lnMon * lnMon);
        }
        double lnMg = Math.log(mg);
        return 1.0 / (1.0 / tm1M + a + b * lnMg + gc * (c + d * lnMg)
                + (e + f * lnMg + g * lnMg * lnMg) / (2.0 * (nbp - 1))) - T_KELVIN;
    }

    /** Monovalent-equivalent concentration of divalent cations, 120·√(divalent − dNTP) mM. */
    public static double divalentToMonovalent(double divalent, double dntp) {
        if (divalent == 0) {
            dntp = 0;
        }
        if (divalent < 0 || dntp < 0) {
            return ERROR;
        }
        if (divalent < dntp) {
            divalent = dntp;
        }
        return 120.0 * Math.sqrt(divalent - dntp);
    }

    private static char complement(char c) {
        switch (c) {
            case 'A': return 'T';
            case 'T': return 'A';
            case 'G': return 'C';
            case 'C': return 'G';
            default: return '?';
        }
    }

    /** Upper-cased sequence, or null when empty or holding anything but A, C, G, T, N. */
    private static String normalize(String seq) {
        if (seq == null || seq.isEmpty()) {
            return null;
        }
        String s = seq.toUpperCase();
        for (int i = 0; i < s.length(); i++) {
            if ("ACGTN".indexOf(s.charAt(i)) < 0) {
                return null;
            }
        }
        return s;
    }

    private static double gcFraction(String s, int start, int len) {
        int gc = 0;
        for (int i = start; i < start + len; i++) {
            char c = s.charAt(i);
            if (c == 'G' || c == 'C') {
                gc++;
            }
        }
        return (double) gc / len;
    }
}
