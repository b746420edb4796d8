/**
 * A class in the default package, for the scan tests.
 */
class ScanRoot {
}
