package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import adapter.exceptions.AdapterErrorException;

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

	@Test
	void escritaQueFalhaDevolveAConexao() throws Exception {
		BancoTeste.recriar();
		FinanceiroDao dao = new FinanceiroDao();
		// tantas falhas quanto as 20 conexões do pool do Hibernate: a nota 99 não existe e o status não aceita nulo
		for (int i = 0; i < 20; i++)
			assertThrows(AdapterErrorException.class, () -> dao.insereLogIntegracaoNota("acao", "CANCELAMENTO", 99L, 1L));
		assertThrows(AdapterErrorException.class, () -> dao.updateNotasStatusIntegracao(7L, null));
		dao.updateNotasStatusIntegracao(7L, "S");
		assertEquals("S", BancoTeste.consultar("SELECT IsCancelamentoIntegradoSAP FROM TB_Nota WHERE IDNota = 7"));
	}

	private static String ids(List<Map<String, Object>> notas) {
		return notas.stream().map(nota -> Long.valueOf(nota.get("IDNota").toString())).sorted().toList().toString();
	}
}
