package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import rotinas.adapter.dao.FinanceiroDao;

class FinanceiroDaoTest {

	@Test
	void selecionaAsNotasCanceladasDeCadaTipoDeIntegracao() throws Exception {
		BancoTeste.recriar();
		FinanceiroDao dao = new FinanceiroDao();
		// 7 e 13 com N, 12 com E; a 15 não foi cancelada e a 7 tem dois itens
		assertEquals("[7, 12, 13]", ids(dao.findNotasCanceladasIntegracao("0", "")));
		assertEquals("[7, 13]", ids(dao.findNotasCanceladasIntegracao("1", "")));
		assertEquals("[12]", ids(dao.findNotasCanceladasIntegracao("2", "")));
		assertEquals("[7, 12]", ids(dao.findNotasCanceladasIntegracao("3", "12, abc, 7")));
	}

	private static String ids(List<Map<String, Object>> notas) {
		return notas.stream().map(nota -> Long.valueOf(nota.get("IDNota").toString())).sorted().toList().toString();
	}
}
