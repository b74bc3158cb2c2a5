package lip6.ls3.stubs.pastry.test;

/*package*/ class PastryApplication$1 {
}
