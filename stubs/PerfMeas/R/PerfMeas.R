# Stand-in for the R package PerfMeas, written for this project: the two functions that
# lmu.utils.fdr.RocInfo calls, computing the precision-recall curve and the area under it.

# Ranks by score, highest first; labels are 1 (positive) or 0. Returns the precision and the
# recall after each rank.
precision.at.all.recall.levels <- function(scores, labels) {
	tp <- cumsum(labels[order(scores, decreasing = TRUE)] == 1)
	list(precision = tp / seq_along(tp), recall = tp / sum(labels == 1))
}

# The area under each curve of the list z (trapezoidal rule over recall), as a named vector. The
# curve starts at recall 0 with its first precision if comp.precision is set, else with 0.
AUPRC <- function(z, comp.precision = TRUE) {
	res <- sapply(z, function(p) {
		rec <- c(0, p$recall)
		prec <- c(if (comp.precision) p$precision[1] else 0, p$precision)
		sum(diff(rec) * (prec[-1] + prec[-length(prec)]) / 2)
	})
	names(res) <- if (is.null(names(z))) seq_along(z) else names(z)
	res
}
